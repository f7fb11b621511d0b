/*
 * Tests the GraphicsMagick service the way a caller uses it, through one shared TestModule whose
 * service is imported. A JUnit TemporaryFolder rule gives each test a fresh root folder. The image
 * helper draws small images there with convert, and identify reads files back, so most checks
 * compare identify output after converting to MPC. Other tests cover finding the executable,
 * pooled connections, cleanup after a failed conversion and deleting both MPC files.
 */
package com.galvenix.graphicsmagick

import java.io.File
import java.{util => ju}
import org.gm4java.engine.GMException
import org.junit.{Rule, Test}
import org.junit.Assert._
import org.junit.rules.TemporaryFolder

/** a caller's module, as the program mixes it in */
class TestModule extends GraphicsMagickServiceModule {
  protected def graphicsMagickMaxActiveProcesses: Int = 2
  def service: GraphicsMagickService = graphicsMagickService
}
object TestModule extends TestModule

class GraphicsMagickServiceTest {
  import GraphicsMagickServiceModule.{findFile, Rx}
  import TestModule.service

  val folder = new TemporaryFolder
  /**
   * The rule is put on a public method, since JUnit reads rules from public members and the val is
   * private to Scala code.
   */
  @Rule def tmp: TemporaryFolder = folder

  def path(name: String): String = new File(tmp.getRoot, name).getPath

  /**
   * The output path goes last, so image("in.png", "-size", "4x3", "xc:red") runs convert -size 4x3
   * xc:red <root>/in.png and returns that path.
   */
  def image(name: String, args: String*): String = {
    service.execute("convert", args :+ path(name): _*)
    path(name)
  }

  def identify(file: File, args: String*): String = service.execute("identify", args :+ file.getPath: _*)

  @Test def executesInEachForm(): Unit =
    for (out <- Seq(service.execute("version"), service.execute(ju.Arrays.asList("version")), service.execute(List("version"))))
      assertTrue(out, out.contains("GraphicsMagick"))

  @Test def noExecutableIsGMException(): Unit = {
    val saved = System.getProperty("java.library.path")
    System.setProperty("java.library.path", tmp.getRoot.getPath)
    // The module is built outside assertThrows, so the GMException is expected on the first access
    // to service, not on construction.
    val module = new TestModule
    try assertThrows(classOf[GMException], () => module.service)
    finally System.setProperty("java.library.path", saved)
  }

  /**
   * gm.sh.bak and xgm.sh must not match, so Rx needs the whole name, while gm.sh two folders down
   * must be found.
   */
  @Test def findsOnlyTheWholeNameInSubFolders(): Unit = {
    tmp.newFile("gm.sh.bak")
    tmp.newFile("xgm.sh")
    assertEquals(None, findFile(List(tmp.getRoot), Rx))
    val gm = new File(tmp.newFolder("a", "b"), "gm.sh")
    gm.createNewFile()
    assertEquals(Some(gm), findFile(List(tmp.getRoot), Rx))
  }

  @Test def pooledConnectionRunsCommands(): Unit = {
    val in = image("in.png", "-size", "4x3", "xc:red")
    val connection = service.getConnection()
    try assertTrue(connection.execute("identify", in).contains("4x3"))
    finally connection.close()
  }

  @Test def convertsToMpc(): Unit = {
    val in = image("in.png", "-size", "4x3", "xc:red")
    val mpc = service.mpcInfoFile(in)
    try {
      assertTrue(mpc.getName.endsWith(".mpc") && mpc.exists && mpc.cacheFile.exists)
      // The cache sits beside the info file with the same base name, <root>/x.mpc next to
      // <root>/x.cache.
      assertEquals(mpc.getPath.stripSuffix(".mpc") + ".cache", mpc.cacheFile.getPath)
      assertTrue(identify(mpc).contains("MPC 4x3"))
    } finally mpc.delete()
    // With an explicit base "out", both suffixes are appended to it.
    val out = service.mpcInfoFile(in, Some(path("out")))
    assertEquals(path("out.mpc"), out.getPath)
    assertEquals(path("out.cache"), out.cacheFile.getPath)
    assertTrue(out.exists && out.cacheFile.exists)
  }

  @Test def mpcOptions(): Unit = {
    val rotated = image("o.tif", "-size", "4x3", "xc:red", "-orient", "RightTop")
    // By default the RightTop tag turns 4x3 into 3x4, and autoOrient = false keeps 4x3.
    assertTrue(identify(service.mpcInfoFile(rotated, Some(path("o1")))).contains("MPC 3x4"))
    assertTrue(identify(service.mpcInfoFile(rotated, Some(path("o2")), autoOrient = false)).contains("MPC 4x3"))
    val commented = image("c.png", "-size", "4x3", "xc:red", "-comment", "hello")
    // The comment is stripped by default, so %c prints nothing unless stripMetadatas = false.
    assertEquals("", identify(service.mpcInfoFile(commented, Some(path("c1"))), "-format", "%c").trim)
    assertEquals("hello", identify(service.mpcInfoFile(commented, Some(path("c2")), stripMetadatas = false), "-format", "%c").trim)
  }

  @Test def failedConversionLeavesNoFiles(): Unit = {
    // stale files at the output path, as a partly written conversion would leave them
    tmp.newFile("p.mpc")
    tmp.newFile("p.cache")
    // fail() throws an AssertionError, which is not an Exception, so it escapes the catch.
    try { service.mpcInfoFile(path("missing.png"), Some(path("p"))); fail() }
    catch { case e: Exception => assertTrue(e.getMessage, e.getMessage.contains("Unable to open")) }
    assertFalse(new File(path("p.mpc")).exists || new File(path("p.cache")).exists)
  }

  @Test def deleteRemovesBothFiles(): Unit = {
    val in = image("in.png", "-size", "4x3", "xc:red")
    val both = service.mpcInfoFile(in, Some(path("a")))
    assertTrue(both.delete())
    assertFalse(both.exists || both.cacheFile.exists)
    val noCache = service.mpcInfoFile(in, Some(path("b")))
    noCache.cacheFile.delete()
    // delete reports false once the cache is already gone, yet the .mpc file is still removed.
    assertFalse(noCache.delete())
    assertFalse(noCache.exists)
  }
}
