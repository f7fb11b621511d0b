package com.galvenix.graphicsmagick

import java.io.File
import java.util.regex.Pattern
import org.gm4java.engine.support.{PooledGMService, GMConnectionPoolConfig}
import org.gm4java.engine.GMException

/** helpers to locate the GraphicsMagick executable */
private object GraphicsMagickServiceModule {
  /** depth-first search through the given paths and their sub-directories for a file whose name matches rx */
  @annotation.tailrec
  def findFile(pathes: List[File], rx: Pattern): Option[File] = pathes match {
    case Nil => None
    // matches() requires the whole name to be gm.exe or gm.sh. A directory with that name would
    // also match.
    case path :: _ if rx.matcher(path.getName).matches() => Some(path)
    // listFiles() returns null for plain files or on I/O errors. Children are put ahead of the
    // remaining paths, so the search goes depth-first.
    case path :: tail => findFile(Option(path.listFiles()).getOrElse(Array.empty[File]).toList ::: tail, rx)
  }

  final val Rx = Pattern.compile("gm\\.(exe|sh)\\z")

  @inline
  private def findFile(pathes: Iterable[String]): Option[String] =
    findFile(pathes.toList.map(new File(_)), Rx).map(_.getAbsolutePath)
}

/** self-type this trait to get fully configured GraphicsMagickService */
trait GraphicsMagickServiceModule {
  import GraphicsMagickServiceModule._

  /** define number of concurrent graphicsmagick operations it will define how many concurrent GraphicsMagick processes
    * can be run  */
  protected def graphicsMagickMaxActiveProcesses: Int

  /** @see org.gm4java.engine.support.GMConnectionPoolConfig.setEvictAfterNumberOfUse */
  protected def graphicsMagickEvictAfterNumberOfUse: Option[Int] = Some(50)

  protected final lazy val graphicsMagickService: GraphicsMagickService = {
    // Searches the java.library.path entries in order and takes the first match. If the property
    // is unset or nothing is found, a GMException is thrown on first access to this lazy val.
    val gmPath = Option(System.getProperty("java.library.path"))
      .flatMap(property => Option(property.split(File.pathSeparator)).flatMap(findFile(_)))
      .getOrElse(throw new GMException("cannot find GraphicsMagick executable!!"))
    val config = new GMConnectionPoolConfig
    config.setGMPath(gmPath)
    config.setMaxActive(graphicsMagickMaxActiveProcesses)
    // With None, the pool keeps its own default.
    graphicsMagickEvictAfterNumberOfUse.foreach(config.setEvictAfterNumberOfUse)
    new GraphicsMagickService(new PooledGMService(config))
  }

}
