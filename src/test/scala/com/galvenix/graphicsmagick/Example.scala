package com.galvenix.graphicsmagick

/** the caller's part: mix in the trait, then convert the image given as argument to MPC and identify it */
object Example extends App with GraphicsMagickServiceModule {
  protected def graphicsMagickMaxActiveProcesses: Int = 2

  val mpc = graphicsMagickService.mpcInfoFile(args(0))
  println(mpc.getPath)
  println(graphicsMagickService.execute("identify", mpc.getPath))
}
