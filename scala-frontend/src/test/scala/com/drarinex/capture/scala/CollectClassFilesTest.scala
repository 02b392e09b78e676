/*
 * Checks that CollectClassFiles, built from a processed command line, writes two lists into the
 * tmp dir when record() runs. output_file_names.txt holds the class files the compile produced.
 * class_file_names_to_emit.txt holds the class files it read. Each test adds class symbols, calls
 * record() and reads the files back.
 */
package com.drarinex.capture.scala

import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import scala.tools.nsc.{Global, Settings}

class CollectClassFilesTest {
  private val global = {
    val settings = new Settings
    settings.classpath.value = ParserMainTest.scalaLibrary
    new Global(settings)
  }
  // A Run is made on the compiler before the definitions on the next line are looked up from it.
  new global.Run
  private val stringClass = global.definitions.StringClass
  private val tmp = Files.createTempDirectory("collect")

  /**
   * Every argument list gets a source file appended, so the command line is complete.
   */
  private def collect(args: String*) = new CollectClassFiles(new CommandLineProcessor().process((args :+ "a.scala").toArray))

  @Test def recordsOutputsUnderTheOutputDirAndInputsFromClassFiles(): Unit = {
    val files = collect("--tmp_dir", tmp.toString, "--output_dir", "out")
    files.addClassOutput(stringClass)
    files.addClassInput(stringClass)
    // List comes from the library jar, so it is left out of the inputs. Only String's entry is
    // expected below.
    files.addClassInput(global.definitions.ListClass) // read from a jar, not a .class file
    files.record()
    assertEquals("out/java/lang/String.class\n", ParserMainTest.read(tmp.resolve("output_file_names.txt")))
    val inputs = ParserMainTest.read(tmp.resolve("class_file_names_to_emit.txt")).split("\n")
    assertEquals(1, inputs.length)
    // The input is the full path of String's class file, so only its end is checked.
    assertTrue(inputs(0), inputs(0).endsWith("java/lang/String.class"))
  }

  @Test def withoutAnOutputDirTheCurrentDirIsUsed(): Unit = {
    val files = collect("--tmp_dir", tmp.toString)
    files.addClassOutput(stringClass)
    files.record()
    assertEquals("./java/lang/String.class\n", ParserMainTest.read(tmp.resolve("output_file_names.txt")))
    // With no inputs added, the emit list is not written at all.
    assertFalse(Files.exists(tmp.resolve("class_file_names_to_emit.txt")))
  }

  @Test def nothingIsWrittenWhenTheTmpDirIsMissing(): Unit = {
    // A tmp dir that does not exist is not created, and no list is written.
    val files = collect("--tmp_dir", tmp.resolve("missing").toString)
    files.addClassOutput(stringClass)
    files.record()
    assertFalse(Files.exists(tmp.resolve("missing")))
  }
}
