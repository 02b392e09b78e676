/*
 * Runs ParserMain end to end in two ways. One is a child JVM, checking the exit code, printed
 * timings, the emitted units and the class-file lists. The other is inside this JVM, compiling a
 * small class and searching the emitted unit text for how its loops were translated. The companion
 * object holds helpers that CollectClassFilesTest shares.
 */
package com.drarinex.capture.scala

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}

import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

import FrontierAPISwig.ast

object ParserMainTest {
  /**
   * The location that Option was loaded from is the scala-library jar or directory, and it is
   * passed as --classpath.
   */
  val scalaLibrary: String = new File(classOf[Option[_]].getProtectionDomain.getCodeSource.getLocation.toURI).getPath

  def read(path: Path): String = new String(Files.readAllBytes(path), UTF_8)

  /** The unit that ast.write_to_emit wrote for a source file. */
  def emitted(emit: Path, source: String): String = read(Paths.get(emit + "/translation-units" + source + ".ast"))
}

class ParserMainTest {
  import ParserMainTest._

  /**
   * JUnit makes a new instance for each test, so each test writes into its own temp dir.
   */
  private val dir = Files.createTempDirectory("parser-main")

  private def source(name: String, text: String): String = Files.write(dir.resolve(name), text.getBytes(UTF_8)).toString

  /** ParserMain in a JVM of its own, as cov-emit-java runs it: the exit code and the output. */
  private def run(args: String*): (Int, String) = {
    // The child runs the same java with this JVM's library path and class path.
    val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString
    val command = Seq(java, "-Djava.library.path=" + System.getProperty("java.library.path"),
      "-cp", System.getProperty("java.class.path"), classOf[ParserMain].getName) ++ args
    // Standard error is merged into the output, so everything printed can be checked.
    val process = new ProcessBuilder(command.asJava).redirectErrorStream(true).start()
    // All output is read before waitFor, so a full pipe cannot block the child.
    val out = scala.io.Source.fromInputStream(process.getInputStream, "UTF-8").mkString
    (process.waitFor(), out)
  }

  /** ParserMain's compile and emit, in this JVM. */
  private def emit(code: String): String = {
    val file = source("T.scala", code)
    val emitDir = dir.resolve("emit").toString
    val parser = new ParserMain(new ErrorState, new CommandLineProcessor().process(
      Array("--classpath", scalaLibrary, "--dir", emitDir, file)))
    parser.timer = new Timer
    parser.compile()
    // The unit for a source is found under translation-units, followed by the source's own
    // absolute path.
    ast.write_to_emit(emitDir)
    emitted(Paths.get(emitDir), file)
  }

  @Test def emitsBothUnitsAndRecordsTheClassFiles(): Unit = {
    val counter = source("Counter.scala", "package demo\nclass Counter {\n  def sum(xs: List[Int]): Int = {\n" +
      "    var total = 0\n    for (x <- xs) total += x\n    var i = 0\n    while (i < 3) i += 1\n    total + i\n  }\n}\n")
    val main = source("Main.scala", "package demo\nobject Main {\n  def main(args: Array[String]): Unit = " +
      "println(new Counter().sum(List(1, 2)))\n}\n")
    // Only the tmp dir is created here, since CollectClassFiles writes nothing when it is missing.
    // The emit and output dirs are left to the parser.
    val (emit, t, o) = (dir.resolve("emit"), Files.createDirectory(dir.resolve("t")), dir.resolve("o"))

    // -t turns on the timings, which end with the "Total in JVM" line checked below.
    val (exit, out) = run("--classpath", scalaLibrary, "--dir", emit.toString, "--tmp_dir", t.toString,
      "--output_dir", o.toString, "-t", counter, main)

    assertEquals(out, 0, exit)
    assertTrue(out, out.contains("Write to emit\n") && out.contains("Front End") && out.contains("Total in JVM"))
    val counterUnit = emitted(emit, counter)
    // The parts checked are the class, sum's signature with its List parameter, the for loop as
    // S_forEach, the while loop as S_while, and the declaration of the local total.
    for (part <- Seq("class demo.Counter ", "function demo.Counter.sum(scala.collection.immutable.List)int",
      "S_forEach", "S_while", "xref DECLARE local total"))
      assertTrue(part, counterUnit.contains(part))
    val mainUnit = emitted(emit, main)
    // object Main is compiled as class Main$, which holds its instance in the static field
    // MODULE$.
    assertTrue(mainUnit, mainUnit.contains("class demo.Main$ ") && mainUnit.contains("static_field demo.Main$.MODULE$"))
    // The names are sorted because their order in the file is not fixed. Exactly these two entries
    // are expected.
    assertEquals(Seq(s"$o/demo/Counter.class", s"$o/demo/Main.class"),
      read(t.resolve("output_file_names.txt")).split("\n").toSeq.sorted)
    assertTrue(read(t.resolve("class_file_names_to_emit.txt")).contains("java/lang/Object.class"))
  }

  @Test def badCommandLinesExitWithUsageOrTwo(): Unit = {
    // With no arguments, usage is printed and the exit code is 1. A response-file flag with no
    // file name after it exits with 2.
    val (exit, out) = run()
    assertEquals(1, exit)
    assertTrue(out, out.contains("usage: JavaParser"))
    assertEquals(2, run("a.scala", "-drarinex_resp_file")._1)
  }

  @Test(expected = classOf[UnsupportedLanguageVersionException])
  def otherScalaVersionsAreSkipped(): Unit =
    // Any Scala version other than the default 2.12 throws before compiling.
    new ParserMain(new ErrorState, new CommandLineProcessor().process(Array("--scala_version", "2.13.1", "a.scala"))).compile()

  @Test def forOverAnIterableIsLoweredToAnIteratorLoop(): Unit = {
    // A for over a List becomes an FK_SCALA_FOR loop on a variable _iter, driven by iterator(),
    // hasNext() and next().
    val unit = emit("class T { def f(xs: List[Int]): Int = { var s = 0; for (x <- xs) s += x; s } }")
    assertTrue(unit, unit.contains("foreachKind=FK_SCALA_FOR") && unit.contains("symbol=_iter"))
    assertTrue(unit, unit.contains("iterator()") && unit.contains("hasNext()") && unit.contains("next()"))
    // The closure's class is marked by the lowering and not translated on its own.
    assertFalse(unit, unit.contains("\nclass T$$anonfun"))
  }

  @Test def forOverAnOptionStaysAForeachCall(): Unit = {
    // In Scala 2.12, Option is not an Iterable, so its for loop stays a plain call to foreach.
    val unit = emit("class T { def f(o: Option[Int]): Unit = for (x <- o) println(x) }")
    assertFalse(unit, unit.contains("S_forEach"))
    assertTrue(unit, unit.contains("scala.Option.foreach("))
  }

  @Test def whileAndDoWhileLoops(): Unit = {
    // The while condition i > 0 gives BIN_GREATER, and the do-while condition i < 5 gives
    // BIN_LESS.
    val unit = emit("class T { def f(n: Int): Int = { var i = n; while (i > 0) i -= 1; do i += 2 while (i < 5); i } }")
    assertTrue(unit, unit.contains("S_while") && unit.contains("op=BIN_GREATER"))
    assertTrue(unit, unit.contains("S_doWhile") && unit.contains("op=BIN_LESS"))
  }
}
