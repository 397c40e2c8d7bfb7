// Stand-in for the maker's library persimmon.utils (its keyword automaton): only the members this project calls.
package persimmon.utils

import scala.collection.mutable

/**
 * Keywords compiled into a trie whose states are DFAEntry (state 0 is the root). A Matcher finds,
 * left to right and without overlap, the longest keyword at each place; a '\u0000' inside a match
 * is skipped, so blanked-out text still matches across the blanks.
 */
object KeywordDFA {

  /** A state: its text (kept for final states only where lowMemory), whether it ends a keyword, and its transitions. */
  case class DFAEntry(text: String, isFinal: Boolean, transitions: Array[(Char, Int)])

  def compile(keywords: Array[String], lowMemory: Boolean = false): Array[DFAEntry] = {
    val texts = mutable.ArrayBuffer("")
    val finals = mutable.ArrayBuffer(false)
    val transitions = mutable.ArrayBuffer(mutable.HashMap[Char, Int]())
    for (keyword <- keywords if keyword.nonEmpty) {
      var state = 0
      for (c <- keyword) {
        state = transitions(state).getOrElseUpdate(c, {
          texts += texts(state) + c
          finals += false
          transitions += mutable.HashMap[Char, Int]()
          texts.length - 1
        })
      }
      finals(state) = true
    }
    texts.indices.map { i =>
      DFAEntry(if (lowMemory && !finals(i)) null else texts(i), finals(i), transitions(i).toArray.sortBy(_._1))
    }.toArray
  }

  trait MatchContext {
    /** A match of text over [start, end); true stops the search. */
    def matchFinded(text: String, start: Int, end: Int): Boolean
  }

  /**
   * Finds keywords in a text. A keyword's match is handed on as the mapping's value where a
   * mapping is given, else as the keyword. With longest false, the shortest keyword at a place wins.
   */
  class Matcher(entries: Array[DFAEntry], mapping: collection.Map[String, _], longest: Boolean, lowMemory: Boolean) {

    private val maps = if (lowMemory) null else entries.map(_.transitions.toMap)

    private def next(state: Int, c: Char): Int =
      if (lowMemory) {
        val transitions = entries(state).transitions
        var (low, high) = (0, transitions.length - 1)
        var result = -1
        while (low <= high && result < 0) {
          val middle = (low + high) / 2
          if (transitions(middle)._1 < c) low = middle + 1
          else if (transitions(middle)._1 > c) high = middle - 1
          else result = transitions(middle)._2
        }
        result
      } else maps(state).getOrElse(c, -1)

    def matchFinding(text: CharSequence, context: MatchContext): Unit = {
      var start = 0
      var stopped = false
      while (start < text.length && !stopped) {
        var state = 0
        var index = start
        var keyword: String = null
        var end = -1
        while (index < text.length && state >= 0 && !(keyword != null && !longest)) {
          val c = text.charAt(index)
          if (c != '\u0000' || index == start) {
            state = next(state, c)
            if (state >= 0 && entries(state).isFinal) {
              keyword = entries(state).text
              end = index + 1
            }
          }
          index += 1
        }
        if (keyword != null) {
          val value = if (mapping == null) keyword else mapping.getOrElse(keyword, keyword).toString
          stopped = context.matchFinded(value, start, end)
          start = end
        } else start += 1
      }
    }

  }

  def janino[T](entries: Array[DFAEntry], mapping: collection.Map[String, T] = null,
                longest: Boolean = true, lowMemory: Boolean = false): Matcher =
    new Matcher(entries, mapping, longest, lowMemory)

  def mapBased[T](entries: Array[DFAEntry], mapping: collection.Map[String, T] = null,
                  longest: Boolean = true, lowMemory: Boolean = false): Matcher =
    new Matcher(entries, mapping, longest, lowMemory)

  /** Puts the mapping's value in place of each match. */
  class ReplaceContext(matcher: Matcher) {
    def replace(s: String): String = {
      val builder = new StringBuilder
      var last = 0
      matcher.matchFinding(s, new MatchContext {
        override def matchFinded(text: String, start: Int, end: Int): Boolean = {
          builder ++= s.substring(last, start) ++= text
          last = end
          false
        }
      })
      (builder ++= s.substring(last)).toString
    }
  }

  /** Puts the mapping's value in place of each match inside the builder, padding with '\u0000' to the match's length. */
  class LocallyReplaceContext(matcher: Matcher) {
    def replace(sb: StringBuilder): Unit =
      matcher.matchFinding(sb, new MatchContext {
        override def matchFinded(text: String, start: Int, end: Int): Boolean = {
          for (i <- start until end) sb(i) = if (i - start < text.length) text(i - start) else '\u0000'
          false
        }
      })
  }

}
