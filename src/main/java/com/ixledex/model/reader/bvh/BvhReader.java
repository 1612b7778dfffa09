/*
 * Reads a BVH file by scanning tokens from the stream, skipping comment lines and tracking brace
 * nesting, and hands the top-level ROOT and MOTION sections to a BvhChannelBuilder. Only after the
 * tokenizer has been closed does the builder turn the collected hierarchy and motion into the
 * model's content, and then the settings' post-processing runs.
 */
package com.ixledex.model.reader.bvh;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import app.render.BvhChannelBuilder;

import java.io.IOException;

/** Parser for Biovision Hierarchy(BVH) motion capture data files.
 */
public class BvhReader implements IModelReader {

    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return "bvh".equalsIgnoreCase(settings.getFormatExtension());
    }


    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        Stream stream = settings.stream;
        // Brace nesting level; tokens are checked for the ROOT and MOTION keywords only while it
        // is zero.
        int depth = 0;
        model.name = settings.getId();
        settings.registerPath(model.assets, stream.getLocation());

        FileTokenizer tokenizer = new FileTokenizer(stream);
        tokenizer.open();
        settings.fireStreamAccess_(stream);

        BvhChannelBuilder channelBuilder = new BvhChannelBuilder();
        try {
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextString();
                if (token.equals("#")) {
                    tokenizer.ignoreLine();
                } else if (token.equals("{")) {
                    ++depth;
                } else if (token.equals("}")) {
                    // A closing brace with no open one drives the depth below zero and aborts the
                    // read with an IOException.
                    if (--depth < 0) {
                        throw new IOException("Non closing bracket");
                    }
                } else if (depth == 0) {
                    if ("ROOT".equals(token)) {
                        // The token right after ROOT is consumed here and passed as the root
                        // joint's name, with a null parent.
                        channelBuilder.readHierarchy(tokenizer, null, tokenizer.nextString(), false);
                    } else if ("MOTION".equals(token)) {
                        channelBuilder.readMotion(tokenizer);
                    }
                }
            }
        } finally {
            tokenizer.close();
        }
        // Reached only if parsing finished without an exception, so the builder has seen both the
        // hierarchy and the motion sections.
        channelBuilder.buildModel(model, settings);
        settings.postProcess(model);
    }
}
