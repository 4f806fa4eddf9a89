package pt.bratevex.dif.codegen.util;

/**
 * The generator that builds a class from the enhancements the annotation logic classes add.
 */
public interface IClassEnhancer {

}
