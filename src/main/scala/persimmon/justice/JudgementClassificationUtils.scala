/*
 * Exposes a text segmenter to mixing-in classes that pairs entity rules from the configured rule
 * path with ThulacSegUtils.complex.
 */
package persimmon.justice

import io.github.yizhiru.thulac4j.base.SegItem
import persimmon.nlps.seg.{EntityRuleUtils, ThulacSegUtils}
import persimmon.utils.ConfigUtils

trait JudgementClassificationUtils {
    protected def segPipeline(text: String): Array[SegItem] = {
        JudgementClassificationUtils.segPipeline(text)
    }
}

object JudgementClassificationUtils {
    private val entityRulePath: String = ConfigUtils.getConfig(ConfigUtils.config, getClass, "entityRulePath")

    /**
     * Lazy, so the rule file is loaded on first use rather than when the object initialises.
     */
    private lazy val segPipeline =
        EntityRuleUtils.rulePipeline(EntityRuleUtils.loadRules(entityRulePath))(ThulacSegUtils.complex)
}
