/*
 * Makes the justice package object Authorizable, with a fixed id and key.
 */
package persimmon

import scala.math.BigInt

import persimmon.auth.Authorizable

package object justice extends Authorizable {
  override val id: Long = 587842392647426L
  override val key: BigInt =
    BigInt("0") // placeholder
}
