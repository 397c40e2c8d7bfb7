package persimmon.justice

import java.util
import scala.collection.JavaConversions._
import scala.collection.immutable.{IntMap, ListMap}
import scala.collection.mutable
import scala.reflect.classTag
import spray.json.DefaultJsonProtocol._
import spray.json._
import persimmon.utils.{Jsonable, NumberParser, SimpleStructField, SimpleStructTag, intStructTag, stringStructTag}
import persimmon.utils.KeywordDFA.MatchContext

object ProvisionFinder {
  private val numberCharSet = {
    IntMap(("零〇○一壹二贰两三叁四肆五伍六陆七柒八捌九玖十拾百佰千仟万萬0123456789０１２３４５６７８９" +
      "\u3220\u3221\u3222\u3223\u3224\u3225\u3226\u3227\u3228\u3229" +
      "\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u2469\u246a\u246b\u246c\u246d\u246e\u246f\u2470\u2471\u2472\u2473" +
      "\u2776\u2777\u2778\u2779\u277a\u277b\u277c\u277d\u277e\u277f" +
      "\u2474\u2475\u2476\u2477\u2478\u2479\u247a\u247b\u247c\u247d\u247e\u247f\u2480\u2481\u2482\u2483\u2484\u2485\u2486\u2487" +
      "\u2488\u2489\u248a\u248b\u248c\u248d\u248e\u248f\u2490\u2491\u2492\u2493\u2494\u2495\u2496\u2497\u2498\u2499\u249a\u249b")
             .map(c => (c.toInt, null: Null)): _*)
  }
  private val contexts = new ThreadLocal[Context]() {
    override def initialValue: Context = new Context()
  }

  def analysis(text: String): Seq[Result] = {
    contexts.get().analysis(text)
  }

  class Context() {
    private val item = new util.TreeMap[Int, Entry]()

    private val currentString = new scala.collection.mutable.StringBuilder()
    private var currentIndex: Int = 0
    private var currentState: DFAState = _

    private val bookTitleDFA = {
      var index = 0
      val states = new Array[DFAState](2)
      states(0) = new DFAState {
        def nextChar(next: Char): Unit = {
          next match {
            case '《' =>
              currentState = states(1)
              index = currentIndex
            case _ => //nothing to do
          }
        }
      }
      states(1) = new DFAState {
        def nextChar(next: Char): Unit = {
          next match {
            case '《' => index = currentIndex
            case '》' =>
              currentState = states(0)
              LawNameUtils.lawOptionWithoutNormalization(
                currentString.substring(index, currentIndex + 1)
              ) match {
                case Some(text) =>
                  val stem = LawNameUtils.stemLaw(text)
                  var i = 0
                  while (i < stem.length - 1) {
                    currentString(index + i) = stem(i)
                    i += 1
                  }
                  i = index + stem.length - 1
                  while (i < currentIndex) {
                    currentString(i) = 0
                    i += 1
                  }
                  currentString(currentIndex) = stem.last
                case None =>
                  var i = index
                  while (i <= currentIndex) {
                    currentString(i) = 0
                    i += 1
                  }
              }
            case _ => //nothing to do
          }
        }
      }
      states
    }

    private val provisionDFA = {
      var index = 0
      val states = new Array[DFAState](3)
      states(0) = new DFAState {
        def nextChar(next: Char): Unit = {
          next match {
            case '第' =>
              currentState = states(1)
              index = currentIndex
            case _ =>
              if (numberCharSet.contains(next.toInt)) {
                currentState = states(2)
                index = currentIndex
              }
          }
        }
      }
      states(1) = new DFAState {
        def nextChar(next: Char): Unit = {
          next match {
            case '\u0000' =>
            case '第'     => index = currentIndex
            case _ =>
              if (numberCharSet.contains(next.toInt)) {
                currentState = states(2)
              } else {
                currentState = states(0)
              }
          }
        }
      }
      states(2) = new DFAState {
        def nextChar(next: Char): Unit = {
          next match {
            case '\u0000' =>
            case '第'     =>
              currentState = states(1)
              index = currentIndex
            case '条' =>
              currentState = states(0)
              Context.this += (
                index,
                currentIndex + 1,
                currentString.substring(index, currentIndex + 1),
                ItemType.条
              )
            case '款' =>
              currentState = states(0)
              Context.this += (
                index,
                currentIndex + 1,
                currentString.substring(index, currentIndex + 1),
                ItemType.款
              )
            case '目' =>
              currentState = states(0)
              Context.this += (
                index,
                currentIndex + 1,
                currentString.substring(index, currentIndex + 1),
                ItemType.目
              )
            case '项' =>
              currentState = states(0)
              Context.this += (
                index,
                currentIndex + 1,
                currentString.substring(index, currentIndex + 1),
                ItemType.项
              )
            case _ =>
              if (!numberCharSet.contains(next.toInt)) {
                currentState = states(0)
              }
          }
        }
      }
      states
    }

    private val numberBuffer = new mutable.ArrayBuffer[(Int, Int, Int)]()

    // 识别中文与阿拉伯数字，结果以(值, 起始, 结束)写入numberBuffer
    private val numberDFA = {
      var index = 0
      var currentValue = 0
      var currentDigit = 0

      def add0(value: Int) = numberBuffer += ((value, index, currentIndex))
      def add1(value: Int) = numberBuffer += ((value, index, currentIndex + 1))
      def setIndex() = index = currentIndex
      def addAndSet(value: Int) = {
        numberBuffer += ((value, index, currentIndex))
        index = currentIndex
      }
      // 带圈、带括号或带点的序号字符
      def isCircledNumber(ch: Char) =
        (ch >= '\u2460' && ch <= '\u249b') || (ch >= '\u2776' && ch <= '\u277f') || (ch >= '\u3220' && ch <= '\u3229')

      val states = new Array[DFAState](11)
      states(0) = new DFAState {
        def nextChar(next: Char): Unit = {
          assert(currentValue == 0 && currentDigit == 0)
          next match {
            case '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' | '０' | '１'
                | '２' | '３' | '４' | '５' | '６' | '７' | '８' | '９' =>
              currentState = states(1)
              currentValue = NumberParser.parseChar(next)
              currentDigit = 0
              setIndex()
            case '一' | '二' | '三' | '四' | '五' | '六' | '七' | '八' | '九' | '壹' | '贰' | '叁' |
                '肆' | '伍' | '陆' | '柒' | '捌' | '玖' | '两' =>
              currentState = states(3)
              currentValue = 0
              currentDigit = NumberParser.parseChar(next)
              setIndex()
            case '十' | '拾' =>
              currentState = states(10)
              currentValue = 10
              currentDigit = 0
              setIndex()
            case '百' | '佰' =>
              currentState = states(8)
              currentValue = 100
              currentDigit = 0
              setIndex()
            case '千' | '仟' =>
              currentState = states(6)
              currentValue = 1000
              currentDigit = 0
              setIndex()
            case '万' | '萬' =>
              currentState = states(4)
              currentValue = 10000
              currentDigit = 0
              setIndex()
            case ch if isCircledNumber(ch) =>
              setIndex()
              add1(NumberParser.parseChar(next))
            case _ =>
              currentValue = 0
              currentDigit = 0
          }
        }
      }
      states(1) = new DFAState {
        def nextChar(next: Char): Unit = {
          //值 + 低位数字没有进位
          assert(currentDigit == 0)
          next match {
            case '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' | '０' | '１'
                | '２' | '３' | '４' | '５' | '６' | '７' | '８' | '９' =>
              currentValue = currentValue * 10 + NumberParser.parseChar(next)
              currentDigit = 0
            case '一' | '二' | '三' | '四' | '五' | '六' | '七' | '八' | '九' | '壹' | '贰' | '叁' |
                '肆' | '伍' | '陆' | '柒' | '捌' | '玖' | '两' =>
              addAndSet(currentValue)
              currentState = states(3)
              currentValue = 0
              currentDigit = NumberParser.parseChar(next)
            case '十' | '拾' =>
              addAndSet(currentValue)
              currentState = states(10)
              currentValue = 10
              currentDigit = 0
            case '百' | '佰' =>
              addAndSet(currentValue)
              currentState = states(8)
              currentValue = 100
              currentDigit = 0
            case '千' | '仟' =>
              addAndSet(currentValue)
              currentState = states(6)
              currentValue = 1000
              currentDigit = 0
            case '万' | '萬' =>
              addAndSet(currentValue)
              currentState = states(4)
              currentValue = 10000
              currentDigit = 0
            case ch if isCircledNumber(ch) =>
              addAndSet(currentValue)
              add1(NumberParser.parseChar(next))
              currentState = states(0)
              currentValue = 0
              currentDigit = 0
            case _ =>
              add0(currentValue)
              currentState = states(0)
              currentValue = 0
              currentDigit = 0
          }
        }
      }
      states(2) = new DFAState {
        def nextChar(next: Char): Unit = {
          assert(currentDigit == 0)
          next match {
            case '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' | '０' | '１'
                | '２' | '３' | '４' | '５' | '６' | '７' | '８' | '９' =>
              //值+零时进入，如果下一位出现了数字，说明之前是没有进位的
              addAndSet(currentValue)
              currentState = states(1)
              currentValue = NumberParser.parseChar(next)
              currentDigit = 0
            case '零' | '〇' | '○' =>
              currentValue = currentValue * 10 + NumberParser.parseChar(next)
              currentDigit = 0
            case '万' | '萬' =>
              addAndSet(currentValue)
              currentState = states(4)
              currentValue = 10000
              currentDigit = 0
            case '千' | '仟' =>
              addAndSet(currentValue)
              currentState = states(6)
              currentValue = 1000
              currentDigit = 0
            case '百' | '佰' =>
              addAndSet(currentValue)
              currentState = states(8)
              currentValue = 100
              currentDigit = 0
            case '一' | '二' | '三' | '四' | '五' | '六' | '七' | '八' | '九' | '壹' | '贰' | '叁' |
                '肆' | '伍' | '陆' | '柒' | '捌' | '玖' | '两' =>
              //值 +零 一至九可增量添加,其他情况复位
              currentValue = currentValue * 10 + NumberParser.parseChar(next)
              currentDigit = 0
            case '十' | '拾' =>
              addAndSet(currentValue)
              currentState = states(10)
              currentValue = 10
              currentDigit = 0
            case ch if isCircledNumber(ch) =>
              addAndSet(currentValue)
              add1(NumberParser.parseChar(next))
              currentState = states(0)
              currentValue = 0
              currentDigit = 0
            case _ =>
              add0(currentValue)
              currentState = states(0)
              currentValue = 0
              currentDigit = 0
          }
        }
      }
      states(3) = new DFAState {
        def nextChar(next: Char): Unit = {
          assert(currentValue == 0 && currentDigit > 0)
          next match {
            case '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' | '０' | '１'
                | '２' | '３' | '４' | '５' | '６' | '７' | '８' | '９' =>
              currentValue += currentDigit
              addAndSet(currentValue)
              currentState = states(1)
              currentValue = NumberParser.parseChar(next)
              currentDigit = 0
            case '零' | '〇' | '○' | '一' | '二' | '三' | '四' | '五' | '六' | '七' | '八' | '九' | '壹' |
                '贰' | '叁' | '肆' | '伍' | '陆' | '柒' | '捌' | '玖' | '两' =>
              currentState = states(2)
              currentValue = currentDigit * 10 + NumberParser.parseChar(next)
              currentDigit = 0
            case '十' | '拾' =>
              currentState = states(10)
              currentValue += currentDigit * 10
              currentDigit = 0
            case '百' | '佰' =>
              currentState = states(8)
              currentValue += currentDigit * 100
              currentDigit = 0
            case '千' | '仟' =>
              currentState = states(6)
              currentValue += currentDigit * 1000
              currentDigit = 0
            case '万' | '萬' =>
              currentState = states(4)
              currentValue += currentDigit * 10000
              currentDigit = 0
            case ch if isCircledNumber(ch) =>
              currentValue += currentDigit
              addAndSet(currentValue)
              add1(NumberParser.parseChar(next))
              currentState = states(0)
              currentValue = 0
              currentDigit = 0
            case _ =>
              currentValue += currentDigit
              add0(currentValue)
              currentState = states(0)
              currentValue = 0
              currentDigit = 0
          }
        }
      }
      states(4) = new DFAState {
        def nextChar(next: Char): Unit = {
          assert(currentDigit == 0)
          next match {
            case '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' | '０' | '１'
                | '２' | '３' | '４' | '５' | '６' | '７' | '８' | '９' =>
              addAndSet(currentValue)
              currentState = states(1)
              currentValue = NumberParser.parseChar(next)
            case '零' | '〇' | '○' =>
              currentState = states(6)
            case '十' | '拾' =>
              currentState = states(10)
              currentValue += 10
            case '百' | '佰' =>
              currentState = states(8)
              currentValue += 100
            case '千' | '仟' =>
              currentState = states(6)
              currentValue += 1000
            case '万' | '萬' =>
              //万 万 没有变化直接归并，其它情况归并后复位
              addAndSet(currentValue)
              currentValue = 10000
            case '一' | '二' | '三' | '四' | '五' | '六' | '七' | '八' | '九' | '壹' | '贰' | '叁' |
                '肆' | '伍' | '陆' | '柒' | '捌' | '玖' | '两' =>
              //万 单独数字，进入状态5
              currentState = states(5)
              currentDigit = NumberParser.parseChar(next)
            case ch if isCircledNumber(ch) =>
              addAndSet(currentValue)
              add1(NumberParser.parseChar(next))
              currentState = states(0)
              currentValue = 0
            case _ =>
              add0(currentValue)
              currentState = states(0)
              currentValue = 0
          }
        }
      }
      states(5) = new DFAState {
        def nextChar(next: Char): Unit = {
          assert(currentDigit > 0)
          next match {
            case '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' | '０' | '１'
                | '２' | '３' | '４' | '５' | '６' | '７' | '８' | '９' =>
              currentValue += currentDigit
              addAndSet(currentValue)
              currentState = states(1)
              currentValue = NumberParser.parseChar(next)
              currentDigit = 0
            case '十' | '拾' =>
              currentState = states(10)
              currentValue += currentDigit * 10
              currentDigit = 0
            case '百' | '佰' =>
              currentState = states(8)
              currentValue += currentDigit * 100
              currentDigit = 0
            case '千' | '仟' =>
              currentState = states(6)
              currentValue += currentDigit * 1000
              currentDigit = 0
            case '万' | '萬' =>
              //万 万 万 首个万没有变化直接归并，其它情况归并后复位
              currentValue += currentDigit
              addAndSet(currentValue)
              currentState = states(4)
              currentValue = 10000
              currentDigit = 0
            case '一' | '二' | '三' | '四' | '五' | '六' | '七' | '八' | '九' | '壹' | '贰' | '叁' |
                '肆' | '伍' | '陆' | '柒' | '捌' | '玖' | '两' =>
              currentValue += currentDigit
              addAndSet(currentValue)
              currentState = states(3)
              currentValue = 0
              currentDigit = NumberParser.parseChar(next)
            case ch if isCircledNumber(ch) =>
              currentValue += currentDigit
              addAndSet(currentValue)
              add1(NumberParser.parseChar(next))
              currentState = states(0)
              currentValue = 0
              currentDigit = 0
            case _ =>
              currentValue += currentDigit
              add0(currentValue)
              currentState = states(0)
              currentValue = 0
              currentDigit = 0
          }
        }
      }
      states(6) = new DFAState {
        def nextChar(next: Char): Unit = {
          assert(currentDigit == 0)
          next match {
            case '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' | '０' | '１'
                | '２' | '３' | '４' | '５' | '６' | '７' | '８' | '９' =>
              addAndSet(currentValue)
              currentState = states(1)
              currentValue = NumberParser.parseChar(next)
            case '零' | '〇' | '○' =>
              currentState = states(8)
            case '十' | '拾' =>
              currentState = states(10)
              currentValue += 10
            case '百' | '佰' =>
              currentState = states(8)
              currentValue += 100
            case '千' | '仟' =>
              //千 千 没有变化直接归并，其它情况归并后复位
              addAndSet(currentValue)
              currentValue = 1000
            case '万' | '萬' =>
              //千 万 没有变化直接归并，其它情况归并后复位
              addAndSet(currentValue)
              currentState = states(4)
              currentValue = 10000
            case '一' | '二' | '三' | '四' | '五' | '六' | '七' | '八' | '九' | '壹' | '贰' | '叁' |
                '肆' | '伍' | '陆' | '柒' | '捌' | '玖' | '两' =>
              //千 个位数 进入状态7
              currentState = states(7)
              currentDigit = NumberParser.parseChar(next)
            case ch if isCircledNumber(ch) =>
              addAndSet(currentValue)
              add1(NumberParser.parseChar(next))
              currentState = states(0)
              currentValue = 0
            case _ =>
              add0(currentValue)
              currentState = states(0)
              currentValue = 0
          }
        }
      }
      states(7) = new DFAState {
        def nextChar(next: Char): Unit = {
          assert(currentDigit > 0)
          next match {
            case '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' | '０' | '１'
                | '２' | '３' | '４' | '５' | '６' | '７' | '８' | '９' =>
              currentValue += currentDigit
              addAndSet(currentValue)
              currentState = states(1)
              currentValue = NumberParser.parseChar(next)
              currentDigit = 0
            case '十' | '拾' =>
              currentState = states(10)
              currentValue += currentDigit * 10
              currentDigit = 0
            case '百' | '佰' =>
              currentState = states(8)
              currentValue += currentDigit * 100
              currentDigit = 0
            case '千' | '仟' =>
              currentValue += currentDigit
              addAndSet(currentValue)
              currentState = states(6)
              currentValue = 1000
              currentDigit = 0
            case '万' | '萬' =>
              currentValue += currentDigit
              addAndSet(currentValue)
              currentState = states(4)
              currentValue = 10000
              currentDigit = 0
            case '一' | '二' | '三' | '四' | '五' | '六' | '七' | '八' | '九' | '壹' | '贰' | '叁' |
                '肆' | '伍' | '陆' | '柒' | '捌' | '玖' | '两' =>
              currentValue += currentDigit
              addAndSet(currentValue)
              currentState = states(3)
              currentValue = 0
              currentDigit = NumberParser.parseChar(next)
            case ch if isCircledNumber(ch) =>
              currentValue += currentDigit
              addAndSet(currentValue)
              add1(NumberParser.parseChar(next))
              currentState = states(0)
              currentValue = 0
              currentDigit = 0
            case _ =>
              currentValue += currentDigit
              add0(currentValue)
              currentState = states(0)
              currentValue = 0
              currentDigit = 0
          }
        }
      }
      states(8) = new DFAState {
        def nextChar(next: Char): Unit = {
          assert(currentDigit == 0)
          next match {
            case '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' | '０' | '１'
                | '２' | '３' | '４' | '５' | '６' | '７' | '８' | '９' =>
              addAndSet(currentValue)
              currentState = states(1)
              currentValue = NumberParser.parseChar(next)
            case '零' | '〇' | '○' =>
              currentState = states(8)
            case '十' | '拾' =>
              currentState = states(10)
              currentValue += 10
            case '百' | '佰' =>
              //百 百 没有变化直接归并，其它情况归并后复位
              addAndSet(currentValue)
              currentValue = 100
            case '千' | '仟' =>
              //百 千 没有变化直接归并，其它情况归并后复位
              addAndSet(currentValue)
              currentState = states(6)
              currentValue = 1000
            case '万' | '萬' =>
              //百 万 没有变化直接归并，其它情况归并后复位
              addAndSet(currentValue)
              currentState = states(4)
              currentValue = 10000
            case '一' | '二' | '三' | '四' | '五' | '六' | '七' | '八' | '九' | '壹' | '贰' | '叁' |
                '肆' | '伍' | '陆' | '柒' | '捌' | '玖' | '两' =>
              //百 个位数 进入状态7
              currentState = states(7)
              currentDigit = NumberParser.parseChar(next)
            case ch if isCircledNumber(ch) =>
              addAndSet(currentValue)
              add1(NumberParser.parseChar(next))
              currentState = states(0)
              currentValue = 0
            case _ =>
              add0(currentValue)
              currentState = states(0)
              currentValue = 0
          }
        }
      }
      states(9) = new DFAState {
        def nextChar(next: Char): Unit = {
          assert(currentDigit > 0)
          next match {
            case '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' | '０' | '１'
                | '２' | '３' | '４' | '５' | '６' | '７' | '８' | '９' =>
              currentValue += currentDigit
              addAndSet(currentValue)
              currentState = states(1)
              currentValue = NumberParser.parseChar(next)
              currentDigit = 0
            case '一' | '二' | '三' | '四' | '五' | '六' | '七' | '八' | '九' | '壹' | '贰' | '叁' |
                '肆' | '伍' | '陆' | '柒' | '捌' | '玖' | '两' =>
              currentValue += currentDigit
              addAndSet(currentValue)
              currentState = states(3)
              currentValue = 0
              currentDigit = NumberParser.parseChar(next)
            case '十' | '拾' =>
              currentState = states(10)
              currentValue += currentDigit * 10
              currentDigit = 0
            case '百' | '佰' =>
              currentValue += currentDigit
              addAndSet(currentValue)
              currentState = states(6)
              currentValue = 100
              currentDigit = 0
            case '千' | '仟' =>
              currentValue += currentDigit
              addAndSet(currentValue)
              currentState = states(6)
              currentValue = 1000
              currentDigit = 0
            case '万' | '萬' =>
              currentValue += currentDigit
              addAndSet(currentValue)
              currentState = states(4)
              currentValue = 10000
              currentDigit = 0
            case ch if isCircledNumber(ch) =>
              currentValue += currentDigit
              addAndSet(currentValue)
              add1(NumberParser.parseChar(next))
              currentState = states(0)
              currentValue = 0
              currentDigit = 0
            case _ =>
              currentValue += currentDigit
              add0(currentValue)
              currentState = states(0)
              currentValue = 0
              currentDigit = 0
          }
        }
      }
      states(10) = new DFAState {
        def nextChar(next: Char): Unit = {
          assert(currentDigit == 0)
          next match {
            case '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' | '０' | '１'
                | '２' | '３' | '４' | '５' | '６' | '７' | '８' | '９' =>
              addAndSet(currentValue)
              currentState = states(1)
              currentValue = NumberParser.parseChar(next)
            case '一' | '二' | '三' | '四' | '五' | '六' | '七' | '八' | '九' | '壹' | '贰' | '叁' |
                '肆' | '伍' | '陆' | '柒' | '捌' | '玖' | '两' =>
              currentState = states(0)
              add1(currentValue + NumberParser.parseChar(next))
              currentValue = 0
            case '十' | '拾' =>
              addAndSet(currentValue)
              currentValue = 10
            case '百' | '佰' =>
              addAndSet(currentValue)
              currentValue = 100
            case '千' | '仟' =>
              addAndSet(currentValue)
              currentState = states(6)
              currentValue = 1000
            case '万' | '萬' =>
              addAndSet(currentValue)
              currentState = states(4)
              currentValue = 10000
            case ch if isCircledNumber(ch) =>
              addAndSet(currentValue)
              add1(NumberParser.parseChar(next))
              currentState = states(0)
              currentValue = 0
            case _ =>
              add0(currentValue)
              currentState = states(0)
              currentValue = 0
          }
        }
      }
      states
    }

    private var latestLaw: Option[(String, Int, Int)] = None
    private val findLawContext = new MatchContext {
      override def matchFinded(text: String, start: Int, end: Int): Boolean = {
        latestLaw match {
          case Some((lawText, lawStart, lawEnd)) =>
            // 上一个法规与当前法规不重叠时才记录，重叠时丢弃上一个
            if (lawEnd <= start) {
              Context.this += (lawStart, lawEnd, lawText, ItemType.法规)
            }
          case None =>
        }
        latestLaw = Some((text, start, end))
        false
      }
    }

    def analysis(text: String): Seq[Result] = {
      item.clear()
      currentString.clear()
      currentString ++= text

      // 找书名号里的法律
      findBookTitle
      // 找完整的法律title，不在书名号里的
      findLaw
      // 找x条y款z项
      findProvision
      // 查询结果
      findResult
    }

    private def findBookTitle: Unit = {
      currentIndex = 0
      currentState = bookTitleDFA(0)
      while (currentIndex < currentString.length) {
        currentState.nextChar(currentString(currentIndex))
        currentIndex += 1
      }
    }

    private def findLaw: Unit = {
      LawNameUtils.stemLawParagraph(currentString)
      latestLaw = None
      LawNameUtils.findLawDfa.matchFinding(currentString, findLawContext)
      latestLaw match {
        case Some((text, start, end)) => this += (start, end, text, ItemType.法规)
        case None                     => //nothing to do
      }
    }

    private def findProvision: Unit = {
      LawNameUtils.stemProvisionParagraph(currentString)
      currentIndex = 0
      currentState = provisionDFA(0)
      while (currentIndex < currentString.length) {
        currentState.nextChar(currentString(currentIndex))
        currentIndex += 1
      }
    }

    private def findResult: mutable.ArrayBuffer[Result] = {
      val result = new mutable.ArrayBuffer[Result]
      val stack = new mutable.Stack[(Result, ItemType.Value)]
      var lastIndex = 0

      def mergePush(itemType: ItemType.Value, value: Int, start: Int, end: Int, extendsStart: Boolean): Unit = {
        val res = stack.top._1
        stack.push(
          (
            Result(
              res.name,
              if (itemType > ItemType.条) {
                if (res.level1 > 0) {
                  res.level1
                } else {
                  1
                }
              } else { value },
              if (itemType > ItemType.款) {
                if (res.level2 > 0) res.level2 else 1
              } else if (itemType == ItemType.款) { value } else { -1 },
              if (itemType > ItemType.项) {
                if (res.level3 > 0) res.level3 else 1
              } else if (itemType == ItemType.项) { value } else { -1 },
              if (itemType == ItemType.目) { value } else { -1 },
              if (extendsStart) res.start else start,
              end
            ),
            itemType
          )
        )
      }

      item.foreach { case (_, entry) =>
        def work(value: Int, start: Int, end: Int) = {
          if (start <= lastIndex + 16) {
            val top = stack.top
            if (top._2 < entry.itemType) {
              mergePush(entry.itemType, value, start, end, true)
            } else {
              result += top._1
              stack.pop()
              while (stack.top._2 >= entry.itemType) stack.pop()
              mergePush(entry.itemType, value, start, end, false)
            }
            lastIndex = end
          }
        }

        val start = entry.start
        val end = entry.end
        val text = entry.text

        entry.itemType match {
          case ItemType.法规 =>
            if (!stack.isEmpty) {
              val top = stack.top
              if (top._2 != ItemType.法规) {
                result += top._1
              }
              stack.clear()
            }
            stack.push((Result(text, -1, -1, -1, -1, start, end), ItemType.法规))
            lastIndex = end
          case _ if stack.isEmpty => //nothing to do
          case _ =>
            findNumber(text, start)
            numberBuffer.indices.zip(numberBuffer).foreach {
              case (i, (value, numberStart, numberEnd)) =>
                work(value, if (i == 0) start else numberStart, if (i == numberBuffer.size - 1) end else numberEnd)
            }
        }
      }
      if (!stack.isEmpty) {
        val top = stack.top
        if (top._2 != ItemType.法规) {
          result += top._1
        }
      }
      result.filter(_.name != "锟烫屯")
    }

    private def findNumber(text: String, start: Int): Unit = {
      numberBuffer.clear()
      currentIndex = start
      currentState = numberDFA(0)
      for (c <- text) {
        currentState.nextChar(c)
        currentIndex += 1
      }
      currentState.nextChar(0) //u0000肯定会被认为是数字分隔符
    }

    private def +=(start: Int, end: Int, text: String, itemType: ItemType.Value): Unit = {
      item.put(start, Entry(start, end, text, itemType))
      var x = start
      while (x < end) {
        currentString(x) = 0 //用'\u0000'填充避免对查询造成干扰
        x += 1
      }
    }
  }

  private trait DFAState {
    def nextChar(next: Char): Unit
  }

  private case class Entry(start: Int, end: Int, text: String, itemType: ItemType.Value)

  case class Result(name: String,
                    level1: Int,
                    level2: Int,
                    level3: Int,
                    level4: Int,
                    start: Int,
                    end: Int) extends Jsonable {
    def fullString: String = {
      val builder = new scala.collection.mutable.StringBuilder()
      builder ++= name
      if (level1 > 0) {
        builder += '第'
        ProvisionFinder.numberToChinese(level1, builder)
        builder += '条'
        if (level2 > 0) {
          builder += '第'
          ProvisionFinder.numberToChinese(level2, builder)
          builder += '款'
          if (level3 > 0) {
            builder ++= "第（"
            ProvisionFinder.numberToChinese(level3, builder)
            builder ++= "）项"
            if (level4 > 0) {
              builder ++= "第"
              ProvisionFinder.numberToChinese(level4, builder)
              builder ++= "目"
            }
          }
        }
      }
      builder.toString()
    }

    override def sprayValue: JsValue = this.toJson
  }

  object Result {
    implicit val jsonFormat: RootJsonFormat[Result] = jsonFormat7(Result.apply)
    implicit val structTag =
      new SimpleStructTag[Result]("", "", Result(null, 0, 0, 0, 0, 0, 0), classTag[Result], jsonFormat) {
        val rootTag: Option[SimpleStructTag[_]] = Some(this)
        override val fields = ListMap[String, SimpleStructField[_]](
          "name" -> new SimpleStructField("", "", stringStructTag),
          "level1" -> new SimpleStructField("", "", intStructTag),
          "level2" -> new SimpleStructField("", "", intStructTag),
          "level3" -> new SimpleStructField("", "", intStructTag),
          "level4" -> new SimpleStructField("", "", intStructTag),
          "start" -> new SimpleStructField("", "", intStructTag),
          "end" -> new SimpleStructField("", "", intStructTag)
        )
      }
  }

  private val chineseNumber = "零一二三四五六七八九"
  private def numberToChinese(number: Int, builder: scala.collection.mutable.StringBuilder): Unit = {
    // < 10^5
    @inline
    def c1(c: Int) = if (c > 0) builder += chineseNumber(c)
    @inline
    def c10(c: Int) =
      if (c != 0) {
        if (c < 10) { builder += '零'; c1(c) } else { builder += chineseNumber(c / 10); builder += '十'; c1(c % 10) }
      }
    @inline
    def c100(c: Int) =
      if (c != 0) {
        if (c < 10) { builder += '零'; c1(c) } else if (c < 100) { builder += '零'; c10(c) } else {
          builder += chineseNumber(c / 100); builder += '百'; c10(c % 100)
        }
      }
    @inline
    def c1000(c: Int) =
      if (c != 0) {
        if (c < 10) { builder += '零'; c1(c) } else if (c < 100) { builder += '零'; c10(c) } else if (c < 1000) {
          builder += '零'; c100(c)
        } else { builder += chineseNumber(c / 1000); builder += '千'; c100(c % 1000) }
      }

    if (number == 0) builder += '零'
    else {
      if (number < 10) { c1(number) }
      else if (number < 20) { builder += '十'; c1(number - 10) }
      else if (number < 100) { c1(number / 10); builder += '十'; c1(number % 10) }
      else if (number < 1000) { c1(number / 100); builder += '百'; c10(number % 100) }
      else if (number < 10000) { c1(number / 1000); builder += '千'; c100(number % 1000) }
      else if (number < 100000) { c1(number / 10000); builder += '万'; c1000(number % 10000) }
      else builder.append(number)
    }
  }

  private object ItemType extends Enumeration {
    type ItemType = Value
    val 法规, 条, 款, 项, 目 = Value
  }
}
