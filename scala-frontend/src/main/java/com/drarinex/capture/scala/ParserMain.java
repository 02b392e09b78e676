/*
 * Entry point that runs the Scala compiler in-process over the configured sources and emits the
 * resulting trees through a native library. main builds the configuration from the command line;
 * compile checks the Scala version and sets the invocation id; runNativeCompiler builds the option
 * list, compiles up to the jvm phase and passes every compilation unit to AstEmitter. main then
 * writes the emit unless in compile-only mode, records collected class files and turns the outcome
 * into an exit code. One Timer, set on the public field before compile, charges time to the init,
 * front end, middle end and back end phases.
 */
package com.drarinex.capture.scala;

import FrontierAPISwig.ast;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import scala.collection.JavaConverters;
import scala.tools.nsc.Global;
import scala.tools.nsc.Settings;

public class ParserMain {
  private ErrorState errorState;
  private EmitConfiguration emitConfig;
  private CollectClassFiles collectedClassFiles;
  public Timer timer;

  /** Name prefixes of plugins that are not passed to the native compiler */
  private final Set<String> incompatiblePlugins;

  static {
    // Loads the native bindings once, when the class is initialized, before any ast call such as
    // main's sqlite version check.
    System.loadLibrary("swig-java-ast");
    ast.set_backtrace_header_to_swiglib();
    ast.maybeInitializeICU();
  }

  /**
   * Constructor.
   *
   * @param errorState the error State object
   * @param emitConfig the EmitConfiguration object
   */
  ParserMain(ErrorState errorState, EmitConfiguration emitConfig) {
    this.errorState = errorState;
    this.emitConfig = emitConfig;
    this.collectedClassFiles = new CollectClassFiles(emitConfig);
    this.incompatiblePlugins = getIncompatiblePlugins();
  }

  private Set<String> getIncompatiblePlugins() {
    // A plugin file named, for example, scalajs-compiler-x.jar starts with this prefix and is left
    // out of the compiler options.
    Set<String> incompatiblePlugins = new HashSet<>(Arrays.asList("scalajs-compiler"));
    return Collections.unmodifiableSet(incompatiblePlugins);
  }

  public void runNativeCompiler() {
    List<String> nativeCommandLine = constructNativeCommandLine();

    Settings settings = new Settings();
    settings.processArguments(JavaConverters.asScalaBuffer(nativeCommandLine).toList(), true);

    Global global = new Global(settings);

    // Run is an inner class of Global, so it is created through the global instance.
    Global.Run run = global.new Run();

    run.compile(JavaConverters.asScalaBuffer(Arrays.asList(emitConfig.files)).toList());

    AstEmitter astEmitter = new AstEmitter(global, errorState, emitConfig, collectedClassFiles);
    // startTimer ends the running FRONTEND interval, so the compiler run counts as front end and
    // emitting counts as middle end.
    timer.startTimer(Timings.MIDDLEEND);
    astEmitter.emit(JavaConverters.asJavaCollection(run.units().toList()));
  }

  public void compile() {
    // Only 2.12 versions go on unless the DRARINEX_UNSUPPORTED environment variable exists,
    // whatever its value.
    if (!emitConfig.scalaVersion.startsWith("2.12")
        && !System.getenv().containsKey("DRARINEX_UNSUPPORTED")) {
      throw new UnsupportedLanguageVersionException();
    }

    // Long.parseLong throws NumberFormatException for a non-numeric id, which main reports as an
    // unexpected exception with exit code 4.
    if (!emitConfig.invocId.isEmpty()) {
      ast.set_emit_invoc_id(Long.parseLong(emitConfig.invocId));
    }
    timer.startTimer(Timings.FRONTEND);
    runNativeCompiler();
  }

  private static void CheckSQLVersionLoaded() {
    // A mismatch only prints a warning on stderr; execution continues.
    String expectedSQLVersion = "3.20.1 (Patched) - Drarinex";
    String sqlVersion = ast.get_sqlite_version_string();
    if (!sqlVersion.equals(expectedSQLVersion)) {
      System.err.println("[WARNING] Incorrect version of sqlite detected.");
      System.err.println("          Expecting: \"" + expectedSQLVersion + "\"");
      System.err.println("          Detected : \"" + sqlVersion + "\"");
    }
  }

  protected List<String> constructNativeCommandLine() {
    List<String> args = new ArrayList<>();

    // Compiler output goes to the native library's temp directory.
    String tempDir = ast.get_temp_path_str();
    args.addAll(Arrays.asList("-d", tempDir));

    if (!emitConfig.bootClassPath.isEmpty()) {
      args.addAll(Arrays.asList("-bootclasspath", emitConfig.bootClassPath));
    }
    if (!emitConfig.classPath.isEmpty()) {
      args.addAll(Arrays.asList("-classpath", emitConfig.classPath));
    }

    if (!emitConfig.sourcePath.isEmpty()) {
      args.addAll(Arrays.asList("-sourcepath", emitConfig.sourcePath));
    }

    if (emitConfig.verbose) {
      args.add("-verbose");
    }

    if (emitConfig.experimental) {
      args.add("-Xexperimental");
    }

    if (emitConfig.future) {
      args.add("-Xfuture");
    }

    if (emitConfig.overrideObjects) {
      args.add("-Yoverride-objects");
    }

    if (emitConfig.overrideVars) {
      args.add("-Yoverride-vars");
    }

    if (emitConfig.partialUnification) {
      args.add("-Ypartial-unification");
    }

    // One option is added per value, each with the value joined after the colon.
    for (String macroSetting : emitConfig.macroSettings) {
      args.add("-Xmacro-settings:" + macroSetting);
    }

    for (String plugin : emitConfig.plugins) {
      Path path = Paths.get(plugin);
      String pluginName = path.getFileName().toString();

      // Plugins whose file name starts with an incompatible prefix are skipped silently; the
      // disable and directory options below pass through unchanged.
      boolean isCompatible =
          incompatiblePlugins.stream().noneMatch(prefix -> pluginName.startsWith(prefix));
      if (isCompatible) {
        args.add("-Xplugin:" + plugin);
      }
    }

    for (String disabledPlugin : emitConfig.disabledPlugins) {
      args.add("-Xplugin-disable:" + disabledPlugin);
    }

    for (String pluginsDir : emitConfig.pluginsDirs) {
      args.add("-Xpluginsdir");
      args.add(pluginsDir);
    }

    for (String feature : emitConfig.languageFeatures) {
      args.add("-language:" + feature);
    }

    if (!emitConfig.script.isEmpty()) {
      args.add("-Xscript");
      args.add(emitConfig.script);
    }

    if (!emitConfig.sourceVersion.isEmpty()) {
      args.add("-Xsource:" + emitConfig.sourceVersion);
    }

    if (emitConfig.dumpNativeAST) {
      args.add("-Xprint:delambdafy");
      args.add("-Yshow-trees-stringified");
    }

    args.add("-encoding");
    // Source encoding follows the JVM's file.encoding property.
    args.add(System.getProperty("file.encoding"));

    args.addAll(Arrays.asList(emitConfig.files));

    // These options are always appended, whatever the configuration holds.
    args.add("-Ydelambdafy:inline");
    args.add("-Yrangepos");
    args.add("-g:notailcalls");
    args.add("-no-specialization");

    // Compilation stops before bytecode generation; AstEmitter reads the trees left by the earlier
    // phases.
    args.add("-Ystop-before:jvm");

    return args;
  }

  public static void main(String[] args) {
    int exitCode;
    Timer timer = new Timer();
    timer.startTimer(Timings.INIT);
    CheckSQLVersionLoaded();
    CommandLineProcessor clp = new CommandLineProcessor();
    ErrorState errorState = new ErrorState();
    EmitConfiguration emitConfig = clp.process(args);
    ParserMain parser = new ParserMain(errorState, emitConfig);
    // Must be set before compile, which calls timer.startTimer and would otherwise throw
    // NullPointerException.
    parser.timer = timer;
    try {
      parser.compile();
      // Switching to BACKEND closes the MIDDLEEND interval begun in runNativeCompiler.
      timer.startTimer(Timings.BACKEND);
      if (!parser.emitConfig.compileOnly()) {
        System.out.println("Write to emit");
        ast.set_force_emit(parser.emitConfig.force);
        ast.write_to_emit(parser.emitConfig.emitDir);
      }
      parser.collectedClassFiles.record();
      // Exit codes: 0 on success or an unsupported-version skip, 1 when translation errors were
      // recorded, 4 for a temp-file failure or any other exception.
      if (parser.errorState.hasErrors) {
        exitCode = 1;
      } else {
        exitCode = 0;
      }
    } catch (UnsupportedLanguageVersionException e) {
      String message =
          "[ERROR] Skipping the following source files which have been compiled with an unsupported Scala version ("
              + emitConfig.scalaVersion
              + "). "
              + "Please set environment variable DRARINEX_UNSUPPORTED to enable the emit: "
              + Arrays.stream(emitConfig.files).collect(Collectors.joining(", "));
      System.err.println(message);
      // An unsupported version is reported but not treated as a failure.
      exitCode = 0;
    } catch (FileNotFoundException | UnsupportedEncodingException ex) {
      System.err.println("Creation of temp file failed.  Reason: " + ex.getMessage());
      exitCode = 4;
    } catch (Exception e) {
      System.err.println("Unexpected exception");
      e.printStackTrace();
      exitCode = 4;
    }
    // printTimings stops the running phase first, so its interval is counted.
    if (emitConfig.dumpTimings) timer.printTimings();
    System.exit(exitCode);
  }
}
