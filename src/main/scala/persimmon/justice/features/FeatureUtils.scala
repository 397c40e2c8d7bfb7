/*
 * Turns a segmented paragraph into keyword strings through named plugins. Each name selects a
 * config block whose "type" gives a plugin class, which is built by reflection, initialized once
 * and cached. The cache is shared by apply and plugin, and refreshAll or refresh drop entries so
 * that the next call rebuilds them from the config.
 */
package persimmon.justice.features

import com.typesafe.config.ConfigFactory
import io.github.yizhiru.thulac4j.base.SegItem
import persimmon.nlps.seg._
import persimmon.utils.ConfigUtils
import persimmon.collections

import scala.reflect.ClassTag
import scala.util.Try

object FeatureUtils {

	/**
	 * Keyed by plugin config name. An entry stays until refresh or refreshAll removes it.
	 */
	private lazy val pluginMap      = collections.threadsafe[String, Plugin]
	private lazy val configMap      = Try( ConfigUtils.getConfig(ConfigUtils.config, this.getClass, "configMap"     ) ).getOrElse( ConfigFactory.empty() )
	/**
	 * Used for any name that has no block in configMap, so those names get the keyword plugin
	 * type.
	 */
	private lazy val fallbackConfig = Try( ConfigUtils.getConfig(ConfigUtils.config, this.getClass, "fallbackConfig") ).getOrElse(
		ConfigFactory.parseString(
			"""{
		type = "%.KeywordFeatureUtils$FeaturePlugin"
	}"""
		)
	)

	/**
	 * 刷新所有插件及其配置
	 */
	def refreshAll: Unit = pluginMap.clear()

	/**
	 * 刷新指定插件及其配置
	 */
	def refresh(name: String): Unit = pluginMap -= name

	def apply[T: WrapTag](name: String, paragraph: Array[T]): Array[String] = pluginMap.getOrElseUpdate(name, {
		val config    = Try( configMap.getConfig(name) ).getOrElse(fallbackConfig)
		val className = config.getString("type")
		// A leading "%" expands to the package, so "%.KeywordFeatureUtils$FeaturePlugin" loads
		// persimmon.justice.features.KeywordFeatureUtils$FeaturePlugin. The class needs a public
		// no-argument constructor.
		val plugin    = Class.forName(className.replace("%", "persimmon.justice.features")).newInstance().asInstanceOf[Plugin]
		plugin.initialize(name, config)
		plugin
	})(paragraph)

	/**
	 * 执行指定的插件方法
	 * 
	 * @tparam T 段落所使用的词/句的类型
	 * @tparam U 强制转换成的目标插件类型
	 * @tparam V 返回结果类型
	 * 
	 * @param name      该插件的配置名
	 * @param paragraph 该段落（已分词）
	 * @param f         指定方法
	 * @return          执行结果
	 */
	def plugin[T: WrapTag, U <: Plugin, V](name: String, paragraph: Array[T])(f: (U, Array[T]) => V)(implicit tag: ClassTag[U]): V = {

		val plugin = pluginMap.getOrElseUpdate(name, {
			val config    = Try( configMap.getConfig(name) ).getOrElse(fallbackConfig)
			val className = config.getString("type")
			val plugin    = Class.forName(className.replace("%", "persimmon.justice.features")).newInstance().asInstanceOf[Plugin]
			plugin.initialize(name, config)
			plugin
		})

		// U is erased at runtime, so this ClassTag check is what rejects a cached plugin of
		// another type before f runs.
		if(tag.runtimeClass.isAssignableFrom(plugin.getClass)) f(plugin.asInstanceOf[U], paragraph)
		else throw new RuntimeException(s"“${name}”插件不支持该操作")
	}

	trait Plugin {

		protected type Config  = com.typesafe.config.Config
		protected type WrapTag[T] = persimmon.nlps.seg.WrapTag[T]

		def initialize(name: String, config: Config): Unit

		def apply[T: WrapTag](paragraph: Array[T]): Array[String]
	}

	/**
	 * Demo run that segments a sample judgment passage, prints the keywords from the configured
	 * plugin, then calls the same name as an NnFeatureUtils.FeaturePlugin.
	 */
	def main(args: Array[String]): Unit = {
		val pipeline: String => Array[SegItem] = x => ThulacSegUtils.complex(x)
		// 获取分词后的词语集合。实际应传入文件全文数据。
		val words = pipeline("本院认为，被告人张三曾因盗窃受过刑事处罚，现又以非法占有为目的，秘密窃取他人数额较大的财物，其行为触犯了刑律，构成盗窃罪。公诉机关指控成立。被告人张三在刑罚执行完毕后五年内再犯应当判处有期徒刑以上之罪，系累犯，依法应当从重处罚。张三此次犯罪系前罪判决宣告后刑罚执行完毕前发现的漏罪，依法应当与前罪实行数罪并罚。被告人张三归案后能如实供述自己的犯罪事实，且案发后被害人的财物已追回，依法可从轻处罚。据此，依照《中华人民共和国刑法》第二百六十四条、第六十五条第一款、第六十七条第三款、"+
			"第六十九条第一、三款、第七十条以及最高人民法院、最高人民检察院《关于办理盗窃刑事案件适用法律若干问题的解释》第二条第（一）项之规定，判决如下：")

		// 按配置加载的插件提取的关键词
		apply("盗窃罪", words).foreach(println(_))

		// NnFeatureUtils 插件提取的关键词
		println(
			plugin("盗窃罪", words)(
				(p: NnFeatureUtils.FeaturePlugin, ws: Array[SegItem]) => p.analysisKeywords(ws)
			).map(_.word).mkString(" ")
		)
	}

}
