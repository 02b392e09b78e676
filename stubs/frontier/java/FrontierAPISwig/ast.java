// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The library's global functions. */
public final class ast {
  private static Long invocId;
  private static boolean force;
  private static Path tempDir;

  private ast() {
  }

  public static void set_backtrace_header_to_swiglib() {
  }

  public static void maybeInitializeICU() {
  }

  public static void set_emit_invoc_id(long id) {
    invocId = id;
  }

  /** There is no SQLite behind the plain-text emit. */
  public static String get_sqlite_version_string() {
    return "none (plain-text emit of the FrontierAPISwig stand-in)";
  }

  /** A directory of this run, removed at exit if it is left empty. */
  public static String get_temp_path_str() {
    if (tempDir == null) {
      try {
        tempDir = Files.createTempDirectory("swig-java-ast");
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      tempDir.toFile().deleteOnExit();
    }
    return tempDir.toString();
  }

  public static void set_force_emit(boolean force) {
    ast.force = force;
  }

  /** Writes every translation unit of this invocation under emitDir. */
  public static void write_to_emit(String emitDir) {
    PerInvocationInfo info = PerInvocationInfo.getInvocInfo();
    if (info == null) {
      return;
    }
    try {
      for (TranslationUnit tu : info.units) {
        EmitWriter.write(Paths.get(emitDir), tu, invocId, force);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static String getICUEncodingNameFromJavaName(String javaCharsetName) {
    return Charset.forName(javaCharsetName).name();
  }
}
