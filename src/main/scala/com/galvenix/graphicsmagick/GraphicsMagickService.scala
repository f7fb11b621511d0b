package com.galvenix.graphicsmagick

import org.gm4java.engine.{GMConnection, GMService}
import java.io.File
import org.gm4java.im4java.{GMOperation, GMBatchCommand}
import java.{util => ju}
import scala.util.control.NonFatal
import scala.collection.JavaConverters._

/** add convenience methods to org.gm4java.engine.GMService */
final class GraphicsMagickService private[graphicsmagick] (gmService: GMService) extends GMService {

  def execute(command: String, arguments: String*): String = gmService.execute(command, arguments:_*)

  def execute(command: ju.List[String]): String = gmService.execute(command)
  def execute(command: List[String]): String = gmService.execute(command.asJava)

  def getConnection(): GMConnection = gmService.getConnection()

  /**
   * run gm convert command which converts image file into GraphicsMagick Magick Persistent Cache image format, known
   * as MPC, to speed up further processing.
   *
    * @param inputPath input file (any format that gm convert supports)
    * @param outputPath optional output file path. file extension '.mpc' will be added
    * @param deleteOnExit set true to delete the output after the JVM terminates normally (default: true)
    * @param stripMetadatas set true to remove profiles and comments (default: true)
    * @param autoOrient adjusts an image so that its orientation is suitable for viewing (i.e. top-left orientation;
    * default: true)
    * @return MPC image info file grouped with its MPC image cache file
    */
  def mpcInfoFile(inputPath: String, outputPath: Option[String] = None, deleteOnExit: Boolean = true, stripMetadatas: Boolean = true, autoOrient: Boolean = true): MpcInfoFile = {
    // A given outputPath gets ".mpc" appended. Otherwise an empty temp file is created right away,
    // so its name is unique before gm writes to it.
    val mpcInfoFile = outputPath.map(p => new File(p + ".mpc")).getOrElse(File.createTempFile("mpc-", ".mpc"))
    if(deleteOnExit)
      mpcInfoFile.deleteOnExit()

    val mpcInfoFilePath = mpcInfoFile.getAbsolutePath()
    val mpcCacheFile = new File(mpcInfoFilePath.substring(0, mpcInfoFilePath.length() - 4) + ".cache")
    if(deleteOnExit)
      mpcCacheFile.deleteOnExit()

    val op = new GMOperation();
    op.addImage(inputPath);
    if(stripMetadatas)
      op.addRawArg("-strip");
    if(autoOrient)
      op.addRawArg("-auto-orient");
    // The output path must be the last argument, after the input image and any options.
    op.addImage(mpcInfoFilePath);

    try {
      new GMBatchCommand(gmService, "convert").run(op);
    } catch {
      // Removes any partly written info and cache files, then rethrows the original error. Delete
      // failures are swallowed so they cannot replace it.
      case NonFatal(t) =>
        try mpcInfoFile.delete() catch { case NonFatal(_) => /*ignore*/ }
        try mpcCacheFile.delete() catch { case NonFatal(_) => /*ignore*/ }
        throw t
    }
    new MpcInfoFile(mpcInfoFile, mpcCacheFile)
  }
}

/** simple wrapper class to group MPC info file and MPC cache file */
final class MpcInfoFile private[graphicsmagick] (infoFile: File, val cacheFile: File) extends File(infoFile.toURI) {
  override def delete(): Boolean = {
    // Both deletes always run, so the cache file is removed even if the info file is not. The
    // result is true only when both were deleted.
    val infoFileDeleted = super.delete()
    val cacheFileDeleted = cacheFile.delete()
    infoFileDeleted && cacheFileDeleted
  }
  override def deleteOnExit(): Unit = {
    super.deleteOnExit()
    cacheFile.deleteOnExit()
  }
}
