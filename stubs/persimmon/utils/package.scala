// Stand-in for the maker's library persimmon.utils: only the members this project calls.
package persimmon

import com.typesafe.config.{Config, ConfigFactory, ConfigValueType}
import spray.json.{JsValue, JsonFormat}

import scala.collection.immutable.ListMap
import scala.reflect.ClassTag
import scala.util.Try

package object utils {

  /** strip"""...""": the margin stripped and the text trimmed. */
  implicit class StripInterpolator(val context: StringContext) extends AnyVal {
    def strip(args: Any*): String = context.s(args: _*).stripMargin.trim
  }

  val stringStructTag: StructTag[String] = PlainStructTag("string")

  val intStructTag: StructTag[Int] = PlainStructTag("int")

  def optionStructTag[T](tag: StructTag[T]): StructTag[Option[T]] = PlainStructTag(s"option(${tag.name})")

  def arrayStructTag[T](tag: StructTag[T]): StructTag[Array[T]] = PlainStructTag(s"array(${tag.name})")

}

package utils {

  object ConfigUtils {

    private lazy val loaded = ConfigFactory.load()

    def config(): Config = loaded

    /** The setting key under the calling object's class name, e.g. persimmon.justice.LawNameUtils.dataPath. */
    def getConfig[T](config: Config, clazz: Class[_], key: String): T = {
      val path = clazz.getName.stripSuffix("$") + "." + key
      val value = config.getValue(path)
      (if (value.valueType == ConfigValueType.OBJECT) config.getConfig(path) else value.unwrapped).asInstanceOf[T]
    }

  }

  trait ConfigInitializable {
    protected type Config = com.typesafe.config.Config
    def initialize(config: Config): Unit
  }

  trait KeyedConfigInitializable[K] {
    protected type Config = com.typesafe.config.Config
    def initialize(key: K, config: Config): Unit
  }

  /** Makes the plugin class named by a config's type ('%' stands for this mapping's package), once per name. */
  trait PluginMapping {

    protected type KeyType

    protected type PluginType <: KeyedConfigInitializable[KeyType]

    def configMap: com.typesafe.config.Config

    def fallbackConfig: com.typesafe.config.Config

    private lazy val plugins = collections.threadsafe[KeyType, PluginType]()

    def getPlugin(name: KeyType): PluginType = plugins.getOrElseUpdate(name, {
      val config = Try(configMap.getConfig(name.toString)).getOrElse(fallbackConfig)
      val className = config.getString("type").replace("%", getClass.getPackage.getName + ".")
      val plugin = Class.forName(className).newInstance().asInstanceOf[PluginType]
      plugin.initialize(name, config)
      plugin
    })

  }

  trait Jsonable {
    def sprayValue: JsValue
  }

  /** A plain description of a JSON value's type. */
  trait StructTag[T] {
    def name: String
  }

  case class PlainStructTag[T](name: String) extends StructTag[T]

  /** A JSON struct: its default, its format and its fields. */
  abstract class SimpleStructTag[T](val name: String, val desc: String, val default: T,
                                    val classTag: ClassTag[T], val jsonFormat: JsonFormat[T]) extends StructTag[T] {
    def rootTag: Option[SimpleStructTag[_]]
    def fields: ListMap[String, SimpleStructField[_]]
  }

  class SimpleStructField[T](val name: String, val desc: String, val tag: StructTag[T])

  object NumberParser {

    private val chineseDigits = Seq("零〇○", "一壹", "二贰两", "三叁", "四肆", "五伍", "六陆", "七柒", "八捌", "九玖")

    /** The value of one digit-like character: ASCII, full-width, Chinese, circled or bracketed. */
    def parseChar(c: Char): Int = c match {
      case _ if c >= '0' && c <= '9' => c - '0'
      case _ if c >= '０' && c <= '９' => c - '０'
      case _ if c >= '\u2460' && c <= '\u2473' => c - '\u2460' + 1 // ①..⑳
      case _ if c >= '\u2474' && c <= '\u2487' => c - '\u2474' + 1 // ⑴..⒇
      case _ if c >= '\u2488' && c <= '\u249b' => c - '\u2488' + 1 // ⒈..⒛
      case _ if c >= '\u2776' && c <= '\u277f' => c - '\u2776' + 1 // ❶..❿
      case _ if c >= '\u3220' && c <= '\u3229' => c - '\u3220' + 1 // ㈠..㈩
      case _ =>
        val value = chineseDigits.indexWhere(_.indexOf(c) >= 0)
        if (value < 0) throw new NumberFormatException(s"“$c”不是数字")
        value
    }

  }

}
