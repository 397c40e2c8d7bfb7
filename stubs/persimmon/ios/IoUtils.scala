// Stand-in for the maker's library persimmon.ios: only the members this project calls.
package persimmon.ios

import java.io.{File, PrintWriter}

import scala.io.Source

object IoUtils {

  /** Each line of a UTF-8 text file. */
  def useLines(path: String)(f: String => Unit): Unit = {
    val source = Source.fromFile(path, "UTF-8")
    try source.getLines().foreach(f) finally source.close()
  }

  def useLines(path: String, f: String => Unit)(implicit d: DummyImplicit): Unit = useLines(path)(f)

  /** Every file below the folder, recursively. */
  def useDirectory(path: String)(f: File => Unit): Unit = {
    def visit(file: File): Unit =
      if (file.isDirectory) file.listFiles().sortBy(_.getName).foreach(visit) else f(file)
    visit(new File(path))
  }

  def useDirectory(path: String, f: File => Unit)(implicit d: DummyImplicit): Unit = useDirectory(path)(f)

  /** A UTF-8 writer on the file, closed afterwards. */
  def useOut(path: String)(f: PrintWriter => Unit): Unit = {
    val writer = new PrintWriter(path, "UTF-8")
    try f(writer) finally writer.close()
  }

}
