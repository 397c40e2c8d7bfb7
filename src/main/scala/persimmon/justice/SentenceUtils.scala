/*
 * Prepares segmented words for classification: words of reserved POS types become "锟"-prefixed
 * markers, stop words are filtered, word sequences are cut into sentences, and words are broken
 * into characters. Every generic method reads word text and POS type through an implicit WrapTag.
 * The two segmentor builders wrap a boundary predicate in a SeqSegmentor and hand each non-empty
 * pending sequence to the caller's callback.
 */
package persimmon.justice

import persimmon.collections.SeqSegmentor
import persimmon.nlps.seg.{DictUtils, WrapTag}

object SentenceUtils {
    authorize()

    private val reservePosSet = Set("日期", "日期间隔", "金额", "点数字", "某数", "小数", "年龄",
        "法规", "法条", "顿数字", "编号", "案号", "法院名称",
        "当事人", "指代人",
        "车牌号", "婚姻登记号", "房屋号", "兵团番号",
        "ns", "np", "mq")
    private val charReservePosSet = Set("人员身份", "刑事案由")
    private val punctuationSet = Set("。", "；", "？")
    private val posPunctuationSet = Set("编号")

    /**
     * 特定词性的词替换为保留标记（"锟" 加词性），其余词原样返回
     */
    def reservePos[T](words: Seq[T])(implicit tag: WrapTag[T]): Seq[String] = {
        words.map { x =>
            // The type may hold several tags joined by '/': the first decides whether to reserve,
            // the last names the marker, so a plain type "金额" yields "锟金额".
            val poses = tag.getType(x).split('/')
            if (reservePosSet(poses.head)) {
                s"锟${poses.last}"
            } else {
                tag.getWord(x)
            }
        }
    }

    /**
     * 移除自然语言停止词
     * @param words 词列表
     * @param removeReserve 是否移除保留词
     */
    def removeNatrualStopWords(words: Seq[String], removeReserve: Boolean = false): Seq[String] = {
        // With removeReserve set, markers made by reservePos are also dropped, recognised by their
        // "锟" prefix.
        words.filterNot(word => DictUtils.isNatrualStop(word) || (removeReserve && word.startsWith("锟")))
    }

    /**
     * 移除停止词
     * @param words 词列表
     * @param removeReserve 是否移除保留词
     */
    def removeStopWords(words: Seq[String], removeReserve: Boolean = false): Seq[String] = {
        words.filterNot(word => DictUtils.isStop(word) || (removeReserve && word.startsWith("锟")))
    }

    /**
     * 按句末标点或标点类词性切分句子，每个非空句子回调一次
     */
    def sentenceSegmentor[T](callback: Seq[T] => Unit)(implicit tag: WrapTag[T]): SeqSegmentor[T] = {
        new SeqSegmentor[T]((seq, s) => {
            // A null element also counts as a boundary, flushing pending words; true is returned
            // even when nothing was pending and no callback ran.
            if (s == null || punctuationSet(tag.getWord(s)) || posPunctuationSet(tag.getType(s))) {
                if (seq.nonEmpty) callback(seq)
                true
            }
            else false
        })
    }

    /**
     * 仅按句末标点切分句子，每个非空句子回调一次
     */
    def sentenceSegmentorWithoutPos[T](callback: Seq[T] => Unit)(implicit tag: WrapTag[T]): SeqSegmentor[T] = {
        new SeqSegmentor[T]((seq, s) => {
            // Unlike sentenceSegmentor, a word typed 编号 no longer ends a sentence here.
            if (s == null || punctuationSet(tag.getWord(s))) {
                if (seq.nonEmpty) callback(seq)
                true
            }
            else false
        })
    }

    /**
     * 将一个词转换成字列表，但保留需要整词保留的词。
     * @param word 需要转换成的词，但带有词性
     */
    def splitChar[T](word: Array[T])(implicit tag: WrapTag[T]): Array[String] = {
        word.flatMap{ x =>
            val poses = tag.getType(x).split('/')
            if (reservePosSet(poses.head)) {
                s"锟${poses.last}" :: Nil
            } else if (charReservePosSet(poses.head)) {
                tag.getWord(x) :: Nil
            } else {
                tag.getWord(x).map(_.toString)
            }
        }
    }

}
