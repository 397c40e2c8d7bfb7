/*
 * Resolves focus plugins by name through PluginMapping, using settings read from the shared
 * ConfigUtils config.
 */
package persimmon.justice.focuses

import persimmon.utils.{KeyedConfigInitializable, PluginMapping, ConfigUtils}
import com.typesafe.config._

import ConfigUtils.config

object FocusUtils
extends PluginMapping
{
	/**
	 * If the lookup throws, an empty config is used.
	 */
	override lazy val configMap = util.Try {
		ConfigUtils.getConfig(config, getClass, "configMap")
	} getOrElse ConfigFactory.empty

	/**
	 * If no fallback config is found, the default one names the CivilFocusPlugin type.
	 */
	override lazy val fallbackConfig = util.Try {
		ConfigUtils.getConfig(config, getClass, "fallbackConfig")
	} getOrElse ConfigFactory.parseString("""{
		type = "%CivilFocusPlugin"
	}""")

	trait Plugin extends KeyedConfigInitializable[String]
	{
		/**指定Document的焦点
		 *
		 * @param document 要计算焦点的Document
		 * @return 返回焦点短语数组
		 */
		def apply(document: Map[String, String]): Array[String]
	}

	protected type KeyType = String

	protected type PluginType = Plugin

	/**指定Document的焦点
	 *
	 * @param name         要使用Plugin的索引名
	 * @param document     要计算焦点的Document
	 * @return 返回焦点短语数组
	 */
	def apply(name: String, document: Map[String, String]): Array[String] = getPlugin(name)(document)
}
