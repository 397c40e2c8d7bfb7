/*
 * Finds a civil case's focus points: labels classified from the "诉称" and "辩称" paragraphs are
 * intersected, then only those the judgement classifier also reports are kept, in judgement order.
 * initialize must run before apply.
 */
package persimmon.justice.focuses

import persimmon.justice._

import scala.collection.mutable

class CivilFocusPlugin extends FocusUtils.Plugin
{
	/**
	 * Set by initialize and passed to the judgement classifier.
	 */
	private var casecause : String = _

	override def initialize(key: String, config: Config): Unit =
	{
		casecause = key
	}

	override def apply(document: Map[String, String]) =
	{
		val judgementArray = document.get("裁判结果") match {
			case Some(paragraph) => JudgementClassificationCNN(casecause, paragraph).toArray
			case None => Array.empty[(String, String)]
		}

		val allegation1Array = document.get("诉称") match {
			case Some(paragraph) => AllegationClassification(paragraph).toArray
			case None => Array.empty[(String, String)]
		}

		val allegation2Array = document.get("辩称") match {
			case Some(paragraph) => AllegationClassification(paragraph).toArray
			case None => Array.empty[(String, String)]
		}

		val set1 = mutable.LinkedHashSet[String]()
		val set2 = mutable.LinkedHashSet[String]()
		allegation1Array.foreach(set1 += _._1)
		// keep only the points raised by both sides
		allegation2Array.foreach(x => if (set1(x._1)) set2 += x._1)
		// set1 is emptied and reused to collect the result.
		set1.clear()

		// Renames the judgement label "抚养" to "抚养权" so it can match the allegation label. Any
		// other label maps to itself.
		val judgementMap = Map(
			"抚养" -> "抚养权"
		).withDefault(identity)

		judgementArray.foreach(x => {
			val key = judgementMap(x._1)
			if (set2(key))
				set1 += key
		})

		// If any of the three paragraphs is missing, the result is empty.
		set1.toArray
	}
}
