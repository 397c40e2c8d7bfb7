/*
 * Loads keyword tables for each case cause from a configured data directory, and ranks feature
 * keys for a paragraph of words. The lazy core table is built once, on first use or through init,
 * by scanning each case cause directory for law, strongword and word files. Each term maps to
 * (key, score) pairs, where the key is the subdirectory holding the file. FeaturePlugin takes one
 * case cause's word map in initialize, then in apply adds up the scores for each key across the
 * paragraph.
 */
package persimmon.justice.features

import persimmon.collections.{CollectionMap, WeightedDistinctCountMap}
import persimmon.ios.IoUtils
import persimmon.justice.authorize
import persimmon.nlps.seg.DictUtils
import persimmon.utils._

import java.io.File
import scala.collection.mutable.{ArrayBuffer, HashMap}
import scala.util.Try

/**
  * 关键字特征提取工具
  */
object KeywordFeatureUtils {

  /**
    * 初始化该特征提取器
    */
  def init: Unit = core

  /**
   * Term to the (key, score) pairs read for it. The same term can collect pairs from several
   * subdirectories.
   */
  private type MMap = CollectionMap[String, ArrayBuffer[(String, Double)]]

  /**
    * 关键字特征提取器
    */
  class FeaturePlugin extends FeatureUtils.Plugin {

    /**
     * Set by initialize, so apply must not run before it.
     */
    private var mWordMap: MMap = _

    override def initialize(name: String, config: Config): Unit = {

      // The plugin name must be a case cause directory name, or core(name) throws.
      mWordMap = core(name)._3

    }

    override def apply[T](paragraph: Array[T])(implicit tag: WrapTag[T]): Array[String] = {

      val featureMap = new WeightedDistinctCountMap[String]()

      for (s <- paragraph) {
        // Each word goes through DictUtils.category before lookup, so the table entries must be in
        // that category form.
        val word = DictUtils.category(tag.getWord(s))
        mWordMap.get(word).foreach { array =>
          array.foreach {
            case (key, score) =>
              featureMap.add(key, score)
          }
        }
      }

      // Keys ranked by accumulated weight, highest first. An empty paragraph gives an empty array.
      featureMap.toArray.sortBy(-_._2).map(_._1)
    }

  }

  // case cause -> (law map, strong word map, word map), read from the "law", "strongword" and "word" files below each case cause directory
  lazy private val core = {

    val core = new HashMap[String, (MMap, MMap, MMap)]()

    new File(dataPath).listFiles().foreach { dir =>
      val casecause = dir.getName
      val rootPath = dir.getPath + "/"

      val lawMap = new MMap()
      val wordMap = new MMap()
      val strongWordMap = new MMap()

      IoUtils.useDirectory(rootPath) { file =>

        // For example, rootPath "d/theft/" and file "d/theft/a/b/word" give key "a/b".
        val key = file.getParent.substring(rootPath.length).replace("\\", "/")

        file.getName match {
          case "law" =>
            IoUtils.useLines(file.getPath) { line =>
              // A line with no score part gets Double.MaxValue, so it outranks any line with a
              // score.
              line.split(':') match {
                case Array(law) =>
                  lawMap.collection(law) += (key -> Double.MaxValue)
                case Array(law, score) =>
                  lawMap.collection(law) += (key -> score.toDouble)
              }
            }
          case "word" =>
            IoUtils.useLines(file.getPath) { line =>
              line.split(':') match {
                case Array(word) =>
                  wordMap.collection(word) += (key -> Double.MaxValue)
                case Array(word, score) =>
                  wordMap.collection(word) += (key -> score.toDouble)
              }
            }
          case "strongword" =>
            IoUtils.useLines(file.getPath) { line =>
              // Strong word lines are read as bare terms only, so each of them gets
              // Double.MaxValue.
              line.split(':') match {
                case Array(word) =>
                  strongWordMap.collection(word) += (key -> Double.MaxValue)
              }
            }
        }

      }

      // The tuple order (law, strong word, word) is what the _1, _2 and _3 accessors rely on.
      core += (casecause -> (lawMap, strongWordMap, wordMap))

    }

    core
  }

  def ext(name: String): Array[String] = {
    extMap.get(name) match {
      case Some(array) =>
        // The name comes first, followed by its configured extensions.
        name +: array
      case None =>
        Array(name)
    }
  }

  def lawMap(casecause: String): MMap = core(casecause)._1

  def strongWordMap(casecause: String): MMap = core(casecause)._2

  def lawOption(casecause: String, law: String): Option[Seq[(String, Double)]] = core.get(casecause).flatMap(_._1.get(law))

  /**
   * Despite the parameter name, this looks up the strong word map.
   */
  def strongWordOption(casecause: String, law: String): Option[Seq[(String, Double)]] = core.get(casecause).flatMap(_._2.get(law))

  authorize

  private val dataPath = ConfigUtils.getConfig[String](ConfigUtils.config, getClass, "dataPath")

  /**
   * A missing or unreadable extMap setting falls back to an empty map, so ext returns just the
   * name.
   */
  private val extMap = Try(ConfigUtils.getConfig[Map[String, Array[String]]](ConfigUtils.config, getClass, "extMap")).getOrElse(Map.empty[String, Array[String]])

}
