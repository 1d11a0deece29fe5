/* Stand-in for the maker's library (not shipped with this project): own code with only the members this project calls. */
package com.ai.ipu.basic.doc;

/**
 * Marker for members left out of the generated documentation.
 */
public @interface NonJavaDoc {
}
