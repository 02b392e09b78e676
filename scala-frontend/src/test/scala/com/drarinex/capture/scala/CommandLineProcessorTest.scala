/*
 * Checks how CommandLineProcessor turns an argument array into an EmitConfiguration. It covers
 * arguments read from a response file, the values left when options are absent, and options given
 * more than once.
 */
package com.drarinex.capture.scala

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class CommandLineProcessorTest {
  private def process(args: String*): EmitConfiguration = new CommandLineProcessor().process(args.toArray)

  @Test def responseFileLinesBecomeArguments(): Unit = {
    val responseFile = Files.createTempFile("args", ".txt")
    // Each line of the response file is one argument, so "lib dir/x.jar" keeps its space and
    // becomes the whole class path.
    Files.write(responseFile, "-c\nlib dir/x.jar\n--invoc_id\n7".getBytes(UTF_8))
    // Arguments from the response file are merged with the ones around it. The -v before it still
    // sets verbose, and a.scala after it is the only file.
    val config = process("-v", "-drarinex_resp_file", responseFile.toString, "a.scala")
    assertEquals("lib dir/x.jar", config.classPath)
    assertEquals("7", config.invocId)
    assertTrue(config.verbose)
    assertArrayEquals(Array[AnyRef]("a.scala"), config.files.asInstanceOf[Array[AnyRef]])
  }

  @Test def defaults(): Unit = {
    val config = process("a.scala", "b.scala")
    assertEquals("2.12", config.scalaVersion)
    assertTrue(config.compileOnly())
    assertEquals("", config.classPath)
    assertEquals("", config.invocId)
    assertEquals(0, config.plugins.length)
    assertFalse(config.force || config.skipXrefs || config.dumpTimings)
  }

  @Test def repeatedOptionsKeepEveryValue(): Unit = {
    // Short and long spellings of the plugin and language options all add to one list, in the
    // order given.
    val config = process("-p", "a.jar", "--Xplugin", "b.jar", "--language", "higherKinds", "-lf", "postfixOps", "x.scala")
    assertEquals(Seq("a.jar", "b.jar"), config.plugins.toSeq)
    assertEquals(Seq("higherKinds", "postfixOps"), config.languageFeatures.toSeq)
  }
}
