/*
 * Turns the program's argument array into an EmitConfiguration in two passes. Response-file
 * arguments are first spliced inline into expandedCommandLine, then Apache Commons CLI parses that
 * expanded list against the options registered at construction. Failures in reading a response
 * file, in parsing, or a missing input file each print a message and end the JVM through
 * System.exit instead of throwing, so process only returns with a complete configuration. Options
 * left out get empty strings, empty arrays or false, except the Scala version, which defaults to
 * 2.12.
 */
package com.drarinex.capture.scala;

import FrontierAPISwig.ast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Parse and capture the command line arguments
 */
public class CommandLineProcessor {

    /**
     * Rebuilt by each call to process; it holds the arguments after response-file expansion and is
     * the list the parser actually sees.
     */
    ArrayList<String> expandedCommandLine = new ArrayList<>();
    // the supported command line options
    Options cliOptions;

    CommandLineProcessor() {
        // Options must be registered before process or usage runs, since both read cliOptions.
        initializeOptions();
    }

    /**
     * Displays the options and help information for JavaParser
     */
    public void usage() {
        HelpFormatter formatter = new HelpFormatter();
        // Lists every registered option, including -drarinex_resp_file, under the program name
        // JavaParser.
        formatter.printHelp("JavaParser", cliOptions);
    }

    private void initializeOptions() {
        cliOptions = new Options();
        // Each entry gives a short name, a long name, whether the option takes a value, and a help
        // line. process looks options up by long name, so renaming one here means changing the
        // matching hasOption or getOptionValue call too.
        cliOptions.addOption("t",
                "timing", false, "dump timing information");
        cliOptions.addOption("a",
                "print_native_ast", false,
                "dump AST");

        cliOptions.addOption("bcp",
                "bootclasspath", true, "bootclasspath");
        cliOptions.addOption("c",
                "classpath", true, "classpath");

        cliOptions.addOption("s",
                "sourcepath", true, "sourcepath");
        cliOptions.addOption("d",
                "dir", true, "intermediate directory");
        cliOptions.addOption("jcv",
                "javac_version", true,
                "Javac Version");
        cliOptions.addOption("od",
                "output_dir", true, "output directory");
        cliOptions.addOption("v",
                "verbose", false,
                "enable verbose messages");
        cliOptions.addOption("frc",
                "force", false,
                "force update the emit");
        cliOptions.addOption("ew", "enable_workaround", true,
                "enable specific error recovery workaround");
        cliOptions.addOption("dw", "disable_workaround", true,
                "disable specific error recovery workaround");
        cliOptions.addOption("id", "invoc_id", true,
                "cov-emit-java invocation ID");
        cliOptions.addOption("td", "tmp_dir", true,
                "cov-emit-java temporary directory");
        // Takes property=value pairs: valueSeparator splits each occurrence at '=' into two
        // values, so -Dkey=val yields key and val.
        cliOptions.addOption(Option.builder("D").argName("property=value").numberOfArgs(2)
                .valueSeparator().desc("use value for given property").build());
        // A plain "-drarinex_resp_file" argument is removed by expandCommandLine before parsing.
        // Registering it here makes usage() list it.
        cliOptions.addOption("drarinex_resp_file",
                true, "response file for arguments");
        cliOptions.addOption("sx", "skip_xrefs", false,
                "skip xrefs");
        cliOptions.addOption("ja", "javaagent", true,
                "java agent, ignore");
        // scala specific
        cliOptions.addOption("sv",
                "scala_version", true,
                "scala version");
        cliOptions.addOption("exp",
                "Xexperimental",
                false, "enable experimental extensions");
        cliOptions.addOption("fut",
                "Xfuture", false,
                "turn on future language features");
        cliOptions.addOption("ms",
                "Xmacro-settings", true,
                "custom settings for macros");
        cliOptions.addOption("p", "Xplugin",
                true, "load a plugin from each classpath");
        cliOptions.addOption("pd",
                "Xplugin-disable", true,
                "disable plugins by name");
        cliOptions.addOption("pdir",
                "Xpluginsdir", true,
                "path to search for plugin archives");
        cliOptions.addOption("st", "Xscript",
                true, "treat the source file as a script and wrap it in a main method");
        cliOptions.addOption("srcv", "Xsource",
                true, "treat compiler input as Scala source for the specified version");
        cliOptions.addOption("lf", "language",
                true, "language features to enable to disable");
        cliOptions.addOption("oo",
                "Yoverride-objects", false,
                "allow member objects to be overridden");
        cliOptions.addOption("ov",
                "Yoverride-vars", false,
                "allow vars to be overridden");
        cliOptions.addOption("pu",
                "Ypartial-unification", false,
                "enable partial unification in type constructor");

        // for testing only:
        cliOptions.addOption("fore",
                "fail-on-recoverable-error", false,
                "fail on recoverable errors (for testing)");
    }

    /**
     * Process the command line arguments
     *
     * @param args
     *            Command-line arguments for the program
     */
    public EmitConfiguration process(String[] args) {
        try {
            // Expansion runs before parsing, so options read from a response file are handled
            // exactly like ones typed on the command line.
            expandCommandLine(args);
        } catch (InvalidPathException ex) {
            System.err.println("[ERROR] Invalid path encountered for response file: " + ex.getMessage());
            // Exit codes: 2 for a bad response-file path, a missing response-file argument or a
            // parse failure; 4 for an unreadable response file; 1 when no input files are given.
            System.exit(2);
        } catch (SecurityException | IOException ex) {
            System.err.println("[ERROR] Response file issue: " + ex.toString());
            System.exit(4);
        } catch (IllegalArgumentException ex) {
            System.err.println("[ERROR] " + ex.getMessage());
            // A dangling -drarinex_resp_file is a usage error, so the help text is printed before
            // exiting.
            usage();
            System.exit(2);
        }
        DefaultParser parser = new DefaultParser();
        CommandLine cmdLine = null;
        // Parse the command line
        try {

            String[] expandedArgs = new String[expandedCommandLine.size()];
            expandedArgs = expandedCommandLine.toArray(expandedArgs);

            // Setting this environment variable to any value prints the arguments after expansion,
            // which shows what response files contributed.
            if (System.getenv("DRARINEX_INTERNAL_SCALA_PRINT_ARGS") != null) {
                System.out.println("cov-internal-scala-fe expanded args: " + Arrays.toString(expandedArgs));
            }

            // DefaultParser throws ParseException on an unknown option or a missing value. Because
            // System.exit never returns, cmdLine is non-null after this block.
            cmdLine = parser.parse(cliOptions, expandedArgs);

        } catch (ParseException ex) {
            System.err.println("[ERROR] Command line processing failed.  Reason: " + ex.getMessage());
            System.exit(2);
        }

        String sourcePath = "";
        if (cmdLine.hasOption("sourcepath")) {
            // getOptionValue returns the first value when an option is repeated; only the
            // array-valued options below keep every occurrence.
            sourcePath = cmdLine.getOptionValue("sourcepath");
        }

        String classPath = "";
        if (cmdLine.hasOption("classpath")) {
            classPath = cmdLine.getOptionValue("classpath");
        }

        String bootClassPath = "";
        if (cmdLine.hasOption("bootclasspath")) {
            bootClassPath = cmdLine.getOptionValue("bootclasspath");
        }

        boolean verbose = cmdLine.hasOption("verbose");

        boolean force = cmdLine.hasOption("force");

        boolean dumpTimings = cmdLine.hasOption("timing");

        // Unparsed command line elements
        String[] files = cmdLine.getArgs();
        if (files.length < 1) {
            usage();
            System.exit(1);
        }

        String emitDir = "";
        if (cmdLine.hasOption("dir")) {
            emitDir = cmdLine.getOptionValue("dir");
        } else {
            // Processing continues with an empty emitDir, which makes
            // EmitConfiguration.compileOnly() return true.
            System.err.println("[WARNING] --dir not specified. Nothing captured to emit database.");
        }

        String outputDir = "";
        if (cmdLine.hasOption("output_dir")) {
            outputDir = cmdLine.getOptionValue("output_dir");
        }

        String tmpDir = "";
        if (cmdLine.hasOption("tmp_dir")) {
            tmpDir = cmdLine.getOptionValue("tmp_dir");
        }

        String invocId = "";
        if (cmdLine.hasOption("invoc_id")) {
            invocId = cmdLine.getOptionValue("invoc_id");
        }

        String scalaVersion = "2.12";
        if (cmdLine.hasOption("scala_version")) {
            scalaVersion = cmdLine.getOptionValue("scala_version");
        }

        boolean experimental = cmdLine.hasOption("Xexperimental");

        boolean future = cmdLine.hasOption("Xfuture");

        // getOptionValues returns null for an absent option, so each array option is turned into
        // an empty array and consumers can iterate without null checks.
        String[] macroSettings = cmdLine.getOptionValues("Xmacro-settings");
        if (macroSettings == null) {
            macroSettings = new String[0];
        }

        String[] plugins = cmdLine.getOptionValues("Xplugin");
        if (plugins == null) {
            plugins = new String[0];
        }

        String[] disabledPlugins = cmdLine.getOptionValues("Xplugin-disable");
        if (disabledPlugins == null) {
            disabledPlugins = new String[0];
        }

        String[] pluginsDirs = cmdLine.getOptionValues("Xpluginsdir");
        if (pluginsDirs == null) {
            pluginsDirs = new String[0];
        }

        String[] languageFeatures = cmdLine.getOptionValues("language");
        if (languageFeatures == null) {
            languageFeatures = new String[0];
        }

        String script = "";
        if (cmdLine.hasOption("Xscript")) {
            script = cmdLine.getOptionValue("Xscript");
        }

        String sourceVersion = "";
        if (cmdLine.hasOption("Xsource")) {
            sourceVersion = cmdLine.getOptionValue("Xsource");
        }

        boolean overrideObjects = cmdLine.hasOption("Yoverride-objects");

        boolean overrideVars = cmdLine.hasOption("Yoverride-vars");

        boolean partialUnification = cmdLine.hasOption("Ypartial-unification");

        boolean failOnRecoverableError = cmdLine.hasOption("fail-on-recoverable-error");

        // Arguments follow the constructor's parameter order, which differs from the field order
        // in EmitConfiguration. The encoding is the JVM's file.encoding property converted by
        // ast.getICUEncodingNameFromJavaName.
        return new EmitConfiguration( //
                cmdLine.hasOption("print_native_ast"), //
                cmdLine.hasOption("skip_xrefs"), //
                emitDir, //
                outputDir, //
                tmpDir, //
                invocId, //
                classPath, //
                sourcePath, //
                bootClassPath, //
                verbose, //
                force, //
                dumpTimings, //
                files, //
                scalaVersion, //
                experimental, //
                future, //
                macroSettings, //
                plugins, //
                disabledPlugins, //
                pluginsDirs, //
                script, //
                sourceVersion, //
                languageFeatures, //
                overrideObjects, //
                overrideVars, //
                partialUnification, //
                ast.getICUEncodingNameFromJavaName(System.getProperty("file.encoding")), //
                failOnRecoverableError //
        );
    }

    /**
     * Each "-drarinex_resp_file X" pair is replaced by the lines of X, read as UTF-8, with each
     * whole line becoming one argument. Lines are not scanned again, so nested response files are
     * not expanded. For example, ["-v", "-drarinex_resp_file", "r.txt", "a.scala"], where r.txt
     * holds "-c" and "lib.jar", becomes ["-v", "-c", "lib.jar", "a.scala"].
     */
    private void expandCommandLine(String[] args) throws InvalidPathException, IOException, SecurityException {
        // Cleared first so that a second call on the same processor does not keep arguments from
        // an earlier one.
        expandedCommandLine.clear();
        // Set after the response-file flag is seen; it means the next argument is a path to read,
        // not an argument to keep.
        boolean arg_file_next = false;

        for (String arg : args) {
            if (arg_file_next) {
                Path responseFile = Paths.get(arg);
                // Blank lines become empty-string arguments and lines are not trimmed, so
                // surrounding spaces stay part of the argument.
                List<String> lines = Files.readAllLines(responseFile, StandardCharsets.UTF_8);
                expandedCommandLine.addAll(lines);
                arg_file_next = false;
            } else {
                // Only this exact spelling with one leading dash is recognized; any other spelling
                // goes to the parser unchanged.
                if (arg.equals("-drarinex_resp_file")) {
                    arg_file_next = true;
                } else {
                    expandedCommandLine.add(arg);
                }
            }
        }

        // A flag at the very end of args has no path to read, so it is reported as
        // IllegalArgumentException, which process turns into usage output and exit code 2.
        if (arg_file_next) {
            throw new IllegalArgumentException(
                    "[ERROR] Missing argument to " + "\"" + "-drarinex_resp_file" + "\"");
        }
    }
}
