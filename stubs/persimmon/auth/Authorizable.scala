// Stand-in for the maker's library persimmon.auth (its licence check), which can't be had here.
// This stand-in always refuses: the product is not licensed.
package persimmon.auth

trait Authorizable {

  val id: Long

  val key: BigInt

  def authorize(): Unit =
    throw new SecurityException(s"persimmon product $id is not licensed: the licence check refuses")

}
