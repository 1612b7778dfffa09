/*
 * Groups per-shader bookkeeping: a set of already declared names, separate symbol tables for
 * uniforms and attributes, and lists of buffers and samplers. All of these are created empty and
 * are never reassigned.
 */
package app.render;

import com.ixledex.util.Array;

import java.util.HashSet;

public final class ShaderResources
{
  public final HashSet declaredNames;
  public final ShaderSymbolTable uniformTable;
  public final ShaderSymbolTable attributeTable;
  public final Array buffers;
  public final Array samplers;

  public ShaderResources() {
     this.declaredNames = new HashSet();
     this.uniformTable = new ShaderSymbolTable();
     this.attributeTable = new ShaderSymbolTable();
     this.buffers = new Array();
     this.samplers = new Array();
  }
}
