/*
 * Writes each material of the model as a text block in the Wavefront MTL format to the stream.
 * Each block has a name line, an illumination line, an optional transparency line, the ambient,
 * diffuse and specular colors, the shininess, and then one line for each named texture map. A
 * blank line ends each block.
 */
package app.render;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.Model;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.obj.ObjWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;

public final class MtlWriter {

    /**
     * The writer wraps the stream with the platform default charset, and closing it in finally
     * also closes the stream, including when a write throws.
     */
    public static void write(ModelWriterSettings s, Model model, Stream stream) throws IOException {
        BufferedWriter wrt = new BufferedWriter(new OutputStreamWriter(stream.openOut()));
        try {
            s.fireStreamAccess_(stream);

            // The US locale keeps a dot as the decimal separator whatever the default locale is.
            Locale locale = Locale.US;

            int numMaterials = model.getNumMaterials();
            for (int matIdx = 0; matIdx < numMaterials; matIdx++) {
                MaterialStandard mat = model.getMaterial(matIdx);
                SurfaceStandard surface = mat.getSurfaceDefault();

                // Each block starts with the material's formatted name; the later lines belong to
                // it until the next newmtl.
                String s0 = String.format(locale, "%s %s", "newmtl", ObjWriter.formatMaterialName(mat));
                wrt.write(s0);
                wrt.newLine();

                s0 = String.format(locale, "%s 2", "illum");
                wrt.write(s0);
                wrt.newLine();

                // Written only for nonzero transparency: transparency 0.25 gives "Tr 0.250000".
                if (surface.getTransparency() != 0f) {
                    s0 = String.format(locale, "%s %f", "Tr", surface.getTransparency());
                    wrt.write(s0);
                    wrt.newLine();
                }

                // %f writes six decimals, so ambient (0.2, 0.2, 0.2) becomes "Ka 0.200000 0.200000
                // 0.200000".
                s0 = String.format(locale, "%s %f %f %f", "Ka", surface.ambient.r, surface.ambient.g, surface.ambient.b);
                wrt.write(s0);
                wrt.newLine();

                s0 = String.format(locale, "%s %f %f %f", "Kd", surface.diffuse.r, surface.diffuse.g, surface.diffuse.b);
                wrt.write(s0);
                wrt.newLine();

                s0 = String.format(locale, "%s %f %f %f", "Ks", surface.specular.r, surface.specular.g, surface.specular.b);
                wrt.write(s0);
                wrt.newLine();

                // Shininess is written as a float too, so 32 gives "Ns 32.000000".
                s0 = String.format(locale, "%s %f", "Ns", surface.getShininess());
                wrt.write(s0);
                wrt.newLine();

                // Unchecked cast; each element must be a Map, or the loop throws
                // ClassCastException.
                Iterable<Map> maps = (Iterable<Map>) surface.getMapList();
                for (Map map : maps) {
                    String textureName = map.getTextureName();
                    // Maps without a texture name write nothing.
                    if (textureName == null) {
                        continue;
                    }

                    // Map types not listed here write no line.
                    switch (map.type) {
                        case Diffuse:
                            s0 = String.format(locale, "%s %s", "map_Kd", textureName);
                            wrt.write(s0);
                            wrt.newLine();
                            break;
                        case Diffuse2:
                            s0 = String.format(locale, "%s %s", "map_Kd2", textureName);
                            wrt.write(s0);
                            wrt.newLine();
                            break;
                        case Specular:
                            s0 = String.format(locale, "%s %s", "map_Ks", textureName);
                            wrt.write(s0);
                            wrt.newLine();
                            break;

                        case Normal:
                            s0 = String.format(locale, "%s %s", "map_bump", textureName);
                            wrt.write(s0);
                            wrt.newLine();
                            break;
                        case Height:
                            s0 = String.format(locale, "%s %s", "map_height", textureName);
                            wrt.write(s0);
                            wrt.newLine();
                            break;

                        case Opacity:
                            s0 = String.format(locale, "%s %s", "map_opacity", textureName);
                            wrt.write(s0);
                            wrt.newLine();
                            break;

                        case Reflect:
                            s0 = String.format(locale, "%s %s", "refl", textureName);
                            wrt.write(s0);
                            wrt.newLine();
                            break;
                        case Refract:
                            s0 = String.format(locale, "%s %s", "refract", textureName);
                            wrt.write(s0);
                            wrt.newLine();
                            break;
                    }
                }

                // Separator
                wrt.newLine();
            }
        } finally {
            wrt.close();
        }
    }

}
