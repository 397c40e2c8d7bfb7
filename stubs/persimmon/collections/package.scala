// Stand-in for the maker's library persimmon.collections: only the members this project calls.
package persimmon

import scala.collection.concurrent.TrieMap
import scala.collection.mutable
import scala.reflect.ClassTag

package object collections {

  def threadsafe[K, V](): scala.collection.concurrent.Map[K, V] = TrieMap.empty[K, V]

}

package collections {

  /** Values and their positions: apply(i) gives a value, apply(t) and get(t) its position. */
  class IndexedArray[T](values: IndexedSeq[T]) {

    private val index = values.zipWithIndex.reverse.toMap

    def size: Int = values.size

    def apply(i: Int): T = values(i)

    def apply(t: T): Int = index(t)

    def get(t: T): Option[Int] = index.get(t)

  }

  trait IndexedArrayVarargs {
    def apply[T](xs: T*): IndexedArray[T] = new IndexedArray(xs.toIndexedSeq)
  }

  object IndexedArray extends IndexedArrayVarargs {
    def apply[T](xs: Seq[T])(implicit d: DummyImplicit): IndexedArray[T] = new IndexedArray(xs.toIndexedSeq)
    def apply[T](xs: Array[T]): IndexedArray[T] = new IndexedArray(xs.toIndexedSeq)
  }

  /** Cuts a sequence into runs: f(run, item) true ends the run there, dropping the item; f(run, null) flushes the last run. */
  class SeqSegmentor[T](f: (Seq[T], T) => Boolean) {
    def apply(items: Seq[T]): Unit = {
      var run = Vector.empty[T]
      items.foreach(item => if (f(run, item)) run = Vector.empty else run :+= item)
      f(run, null.asInstanceOf[T])
    }
  }

  /** A map of keys to collections, each collection made on first use of its key. */
  class CollectionMap[K, C](implicit tag: ClassTag[C]) extends mutable.LinkedHashMap[K, C] {
    def collection(key: K): C = getOrElseUpdate(key, tag.runtimeClass.newInstance().asInstanceOf[C])
  }

  class WeightedDistinctCountMap[T] {
    private val weights = mutable.LinkedHashMap[T, Double]()
    def add(key: T, weight: Double): Unit = weights(key) = weights.getOrElse(key, 0.0) + weight
    def toArray: Array[(T, Double)] = weights.toArray
  }

  /** A black list (isBlackList) accepts what the set does not name, a white list what it names. */
  class NameList[T](isBlackList: Boolean, names: Set[T]) {
    def apply(t: T): Boolean = names(t) != isBlackList
  }

  /** cache.name(value) computes value once per name, then gives the kept one. */
  class DynamicCache extends Dynamic {
    private val cache = threadsafe[String, Any]()
    def applyDynamic[T](name: String)(value: => T): T = cache.getOrElseUpdate(name, value).asInstanceOf[T]
  }

  /** Finds the values within an edit distance of a name. */
  class BKTree[T](toString: T => String) {
    private class Node(val value: T, val text: String) {
      val children = mutable.HashMap[Int, Node]()
    }
    private var root: Node = _

    def +=(value: T): Unit = {
      val node = new Node(value, toString(value))
      if (root == null) root = node
      else {
        var current = root
        var distance = BKTree.distance(current.text, node.text)
        while (current.children.contains(distance)) {
          current = current.children(distance)
          distance = BKTree.distance(current.text, node.text)
        }
        current.children(distance) = node
      }
    }

    def find(name: String, maxDistance: Int): Seq[T] = {
      val buffer = mutable.ArrayBuffer[T]()
      def visit(node: Node): Unit = {
        val distance = BKTree.distance(node.text, name)
        if (distance <= maxDistance) buffer += node.value
        for ((d, child) <- node.children if math.abs(d - distance) <= maxDistance) visit(child)
      }
      if (root != null) visit(root)
      buffer
    }
  }

  object BKTree {
    def apply[T](values: Iterable[T])(toString: T => String): BKTree[T] = {
      val tree = new BKTree[T](toString)
      values.foreach(tree += _)
      tree
    }

    /** Levenshtein distance. */
    def distance(a: String, b: String): Int = {
      var previous = Array.range(0, b.length + 1)
      for (i <- 1 to a.length) {
        val current = Array.ofDim[Int](b.length + 1)
        current(0) = i
        for (j <- 1 to b.length) {
          val cost = if (a(i - 1) == b(j - 1)) 0 else 1
          current(j) = math.min(math.min(current(j - 1), previous(j)) + 1, previous(j - 1) + cost)
        }
        previous = current
      }
      previous(b.length)
    }
  }

  object LongestCommonSubsequence {
    def lcs(a: String, b: String): String = {
      val lengths = Array.ofDim[Int](a.length + 1, b.length + 1)
      for (i <- a.indices.reverse; j <- b.indices.reverse)
        lengths(i)(j) = if (a(i) == b(j)) lengths(i + 1)(j + 1) + 1 else math.max(lengths(i + 1)(j), lengths(i)(j + 1))
      val builder = new StringBuilder
      var i = 0
      var j = 0
      while (i < a.length && j < b.length) {
        if (a(i) == b(j)) { builder += a(i); i += 1; j += 1 }
        else if (lengths(i + 1)(j) >= lengths(i)(j + 1)) i += 1
        else j += 1
      }
      builder.toString
    }
  }

  /** Many variants to one origin; an origin is its own variant. */
  class N21Map[K, V] {
    private[collections] val origins = mutable.HashMap[Any, K]()

    def +=(origin: K, variants: TraversableOnce[V]): this.type = {
      origins.getOrElseUpdate(origin, origin)
      variants.foreach(origins(_) = origin)
      this
    }
  }

  object N21Map {
    implicit class N21MapOps[K, V](map: N21Map[K, V]) {
      def origin(v: V): K = map.origins(v)
      def originOption(v: V): Option[K] = map.origins.get(v)
    }
  }

}
