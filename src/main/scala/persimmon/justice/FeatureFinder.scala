/*
 * Builds, once per process, a lookup from each case cause (a subdirectory name under the
 * configured data path) to three maps, one each for laws, strong words and words, that give the
 * (subdirectory key, score) pairs listing each entry. Every accessor goes through the lazy core,
 * so the directory scan runs on first use, and init forces it to run early. lawMap and the other
 * direct accessors throw on an unknown case cause, while the Option variants return None.
 */
package persimmon.justice;

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.HashMap

import java.io.File

import persimmon.collections.CollectionMap
import persimmon.ios.IoUtils
import persimmon.utils.ConfigUtils

// 采取了Lazy Evaluation, 只有在首次访问core时才执行相应的IO操作
object FeatureFinder {
    private type MMap = CollectionMap[String, ArrayBuffer[(String, Double)]]
    
    authorize()
    
    /**
     * Read once when the object initializes, before core is first touched.
     */
    private val dataPath: String = ConfigUtils.getConfig(ConfigUtils.config, this.getClass(), "dataPath")
    
    def init: Unit = {
        core
    }
    
    private lazy val core: HashMap[String, (MMap, MMap, MMap)] = {
        val core = new HashMap[String, (MMap, MMap, MMap)]()
        new File(dataPath).listFiles().foreach(file => {
            val casecause = file.getName()
            val rootPath = file.getPath() + '/'
            val lawMap: MMap = new CollectionMap()
            val wordMap: MMap = new CollectionMap()
            val strongWordMap: MMap = new CollectionMap()
            IoUtils.useDirectory(rootPath, dir => {
                // The key is the entry's parent path relative to the case-cause root, with
                // backslashes turned into slashes: for root "data/theft/" and entry
                // "data/theft/a/b/law" it is "a/b".
                val key = dir.getParent().substring(rootPath.length()).replace("\\", "/")
                // 每行格式为 "词" 或 "词:分数", 无分数时取Double.MaxValue
                dir.getName() match {
                    case "law" => 
                        IoUtils.useLines(dir.getPath(), line => {
                            line.split(':') match {
                                case Array(law) => lawMap.collection(law) += (key -> Double.MaxValue)
                                // In that example, the line "x:0.5" appends ("a/b", 0.5) to the
                                // list for law "x", and a repeated line appends another pair.
                                case Array(law, score) => lawMap.collection(law) += (key -> score.toDouble)
                            }
                        })
                    case "word" => 
                        IoUtils.useLines(dir.getPath(), line => {
                            line.split(':') match {
                                case Array(word) => wordMap.collection(word) += (key -> Double.MaxValue)
                                case Array(word, score) => wordMap.collection(word) += (key -> score.toDouble)
                            }
                        })
                    case "strongword" =>
                        IoUtils.useLines(dir.getPath(), line => {
                            line.split(':') match {
                                case Array(word) => strongWordMap.collection(word) += (key -> Double.MaxValue)
                            }
                        })
                }
            })
            // The tuple order is law, strong word, word, and the accessors below index by that
            // order.
            core += (casecause -> (lawMap, strongWordMap, wordMap))
        })
        core
    }
    
    def lawMap(casecause: String) = core(casecause)._1
    
    def strongWordMap(casecause: String) = core(casecause)._2
    
    def wordMap(casecause: String) = core(casecause)._3
    
    def lawOption(casecause: String, law: String): Option[Seq[(String, Double)]] = {
        core.get(casecause).flatMap(_._1.get(law))
    }
    
    /**
     * Looks up the strong-word map, whatever the parameter is called.
     */
    def strongWordOption(casecause: String, law: String): Option[Seq[(String, Double)]] = {
        core.get(casecause).flatMap(_._2.get(law))
    }
    
    def wordOption(casecause: String, word: String): Option[Seq[(String, Double)]] = {
        core.get(casecause).flatMap(_._3.get(word))
    }
}
