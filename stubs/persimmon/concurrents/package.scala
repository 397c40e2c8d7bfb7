// Stand-in for the maker's library persimmon.concurrents: only the members this project calls.
package persimmon.concurrents

/** A value loaded by getValue on first use and kept until refresh loads it again. */
trait Refreshable[T] {

  def getValue: T

  private var cached: Option[T] = None

  def value: T = synchronized {
    if (cached.isEmpty) cached = Some(getValue)
    cached.get
  }

  def refresh: Unit = synchronized {
    cached = Some(getValue)
  }

}

trait Lockable {

  def lock[T](block: => T): T = synchronized(block)

}
