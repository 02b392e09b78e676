/*
 * Stand-in for the maker's native AST library (libswig-java-ast), which its SWIG binding loads.
 * The pure-Java FrontierAPISwig stand-in does all the work, so this library holds nothing: it exists
 * so that ParserMain's System.loadLibrary("swig-java-ast") succeeds. scala-frontend/pom.xml builds it
 * with the machine's C compiler into dist/lib/native/libswig-java-ast.so.
 */
const char swig_java_ast_stand_in[] = "FrontierAPISwig stand-in";
