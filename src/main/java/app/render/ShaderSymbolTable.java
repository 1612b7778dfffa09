/*
 * Holds a shader's uniform, varying and attribute entries and finds them by name with linear
 * scans. Only addVarying rejects duplicate names; uniforms and attributes are not deduplicated
 * here. sortAll orders all three lists by their natural ordering, so their elements must be
 * Comparable.
 */
package app.render;

import com.ixledex.material.graph.compiler.Attribute;
import com.ixledex.material.graph.compiler.Uniform;
import com.ixledex.material.graph.compiler.Varying;
import com.ixledex.util.Array;

import java.util.Collections;
import java.util.Iterator;

public final class ShaderSymbolTable
{
  public final Array uniforms;
  public final Array varyings;
  public final Array attributes;

  public ShaderSymbolTable() {
    this.uniforms = new Array(0);
    this.varyings = new Array(0);
    this.attributes = new Array(0);
  }

  /**
   * Returns the first uniform whose name equals the given one, or null if none matches.
   */
  public Uniform findUniform(String name) {
    Iterator it = this.uniforms.iterator();

    Uniform uniform=null;
    while (it.hasNext()) {
      uniform = (Uniform)it.next();
      if (uniform.name.equals(name)) {
        return uniform;
      }
    }

   return null;
  }

  public void sortAll() {
    Collections.sort(this.uniforms);
    Collections.sort(this.varyings);
    Collections.sort(this.attributes);
  }

  /**
   * Replaces only the first varying with a matching name and does nothing if none matches.
   */
  public void replaceVarying(String name, Varying varying) {
    for(int i = 0; i < this.varyings.size(); ++i) {
      if (((Varying)this.varyings.get(i)).name.equals(name)) {
        this.varyings.set(i, varying);
        break;
      }
    }

  }

  public boolean addVarying(Varying var) {
    // Returns false and leaves the list unchanged when var is null or its name is already present;
    // otherwise it returns the result of add.
    return var == null?false:(this.hasVarying(var.name)?false:this.varyings.add(var));
  }

  public boolean hasVarying(String name) {
    Iterator it = this.varyings.iterator();

    Varying vary;
    // Returns true at the first varying with an equal name, and false once the iterator runs out.
    do {
      if (!it.hasNext()) {
        return false;
      }

      vary = (Varying)it.next();
    } while(!vary.name.equals(name));

    return true;
  }

  /**
   * Returns the first attribute with a matching name, or null.
   */
  public Attribute findAttribute(String name) {
    Iterator it = this.attributes.iterator();

    Attribute attribute=null;
    while(it.hasNext()) {
      attribute = (Attribute)it.next();
      if (attribute.name.equals(name)) {
        return attribute;
      }
    }

   return null;
  }
}
