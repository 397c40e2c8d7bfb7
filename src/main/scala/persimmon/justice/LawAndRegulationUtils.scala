/*
 * Wraps one HTTP JSON lookup of a law or regulation by its id as a plain function. The nested case
 * classes mirror the response body: QueryOutput holds a Result status and a Data, which holds a
 * Detail with a title and an array of Item paragraphs. Each companion supplies a spray-json format
 * and a SimpleStructTag that lists its fields. The query pipeline builds a GET with a Referer
 * header, sends it, relabels the body as JSON and unmarshals it into QueryOutput, and sync turns
 * this into the direct function callers use.
 */
package persimmon.justice

import persimmon.utils.{Jsonable, SimpleStructField, SimpleStructTag, arrayStructTag, intStructTag, optionStructTag, stringStructTag}
import spray.client.pipelining._
import spray.http.{ContentType, HttpEntity, HttpRequest, HttpResponse, MediaTypes}
import spray.httpx.SprayJsonSupport._
import spray.json.DefaultJsonProtocol._
import spray.json.{JsValue, RootJsonFormat, pimpAny}

import scala.collection.immutable.ListMap
import scala.concurrent.Future
import scala.reflect.classTag

object LawAndRegulationUtils extends AccessControlAllowOriginUtils {

  // Runs as part of object initialization, so it executes on first access to this object and
  // before any later val here is set.
  authorize

  case class QueryInput(lawAndRegulationId: String) extends Jsonable {
    override def sprayValue: JsValue = this.toJson
  }
  object QueryInput {
    implicit val jsonFormat: RootJsonFormat[QueryInput] = jsonFormat1(apply)
    /**
     * The tag takes a placeholder instance built with nulls, the class tag and the JSON format;
     * its ListMap keeps fields in declaration order, with keys matching the JSON keys.
     */
    implicit val structTag = new SimpleStructTag[QueryInput]("", "", QueryInput(null), classTag[QueryInput], jsonFormat) {
      val rootTag: Option[SimpleStructTag[_]] = Some(this)
      val fields: ListMap[String, SimpleStructField[_]] = ListMap(
        "lawAndRegulationId" -> new SimpleStructField("", "", stringStructTag)
      )
    }
  }

  case class Result(code: Int, message: String) extends Jsonable {
    override def sprayValue: JsValue = this.toJson
  }
  object Result {
    implicit val jsonFormat: RootJsonFormat[Result] = jsonFormat2(apply)
    implicit val structTag = new SimpleStructTag[Result]("", "", Result(0, null), classTag[Result], jsonFormat) {
      val rootTag: Option[SimpleStructTag[_]] = Some(this)
      val fields: ListMap[String, SimpleStructField[_]] = ListMap(
        "code" -> new SimpleStructField("", "", intStructTag),
        "message" -> new SimpleStructField("", "", stringStructTag)
      )
    }
  }

  /**
   * name is the only optional field, so spray-json reads a missing or null "name" as None, while a
   * missing id, text or type fails the whole unmarshal.
   */
  case class Item(id: String, name: Option[String], text: String, `type`: Int) extends Jsonable {
    override def sprayValue: JsValue = this.toJson
  }
  object Item {
    implicit val jsonFormat: RootJsonFormat[Item] = jsonFormat4(apply)
    implicit val structTag = new SimpleStructTag[Item]("", "", Item(null, null, null, 0), classTag[Item], jsonFormat) {
      val rootTag: Option[SimpleStructTag[_]] = Some(this)
      val fields: ListMap[String, SimpleStructField[_]] = ListMap(
        "id" -> new SimpleStructField("", "", stringStructTag),
        "name" -> new SimpleStructField("", "", optionStructTag(stringStructTag)),
        "text" -> new SimpleStructField("", "", stringStructTag),
        "type" -> new SimpleStructField("", "", intStructTag)
      )
    }
  }

  case class Detail(title: String, lawRegulationParagraphs: Array[Item]) extends Jsonable {
    override def sprayValue: JsValue = this.toJson
  }
  object Detail {
    implicit val jsonFormat: RootJsonFormat[Detail] = jsonFormat2(apply)
    /**
     * Points at Item.structTag, so Item's companion must be initialized first; Data and
     * QueryOutput chain to the nested tags the same way.
     */
    implicit val structTag = new SimpleStructTag[Detail]("", "", Detail(null, null), classTag[Detail], jsonFormat) {
      val rootTag: Option[SimpleStructTag[_]] = Some(this)
      val fields: ListMap[String, SimpleStructField[_]] = ListMap(
        "title" -> new SimpleStructField("", "", stringStructTag),
        "lawRegulationParagraphs" -> new SimpleStructField("", "", arrayStructTag(Item.structTag))
      )
    }
  }

  case class Data(lawRegulationDetail: Detail) extends Jsonable {
    override def sprayValue: JsValue = this.toJson
  }
  object Data {
    implicit val jsonFormat: RootJsonFormat[Data] = jsonFormat1(apply)
    implicit val structTag = new SimpleStructTag[Data]("", "", Data(null), classTag[Data], jsonFormat) {
      val rootTag: Option[SimpleStructTag[_]] = Some(this)
      val fields: ListMap[String, SimpleStructField[_]] = ListMap(
        "lawRegulationDetail" -> new SimpleStructField("", "", Detail.structTag)
      )
    }
  }

  case class QueryOutput(result: Result, data: Data) extends Jsonable {
    override def sprayValue: JsValue = this.toJson
  }
  object QueryOutput {
    implicit val jsonFormat: RootJsonFormat[QueryOutput] = jsonFormat2(apply)
    implicit val structTag = new SimpleStructTag[QueryOutput]("", "", QueryOutput(null, null), classTag[QueryOutput], jsonFormat) {
      val rootTag: Option[SimpleStructTag[_]] = Some(this)
      val fields: ListMap[String, SimpleStructField[_]] = ListMap(
        "result" -> new SimpleStructField("", "", Result.structTag),
        "data" -> new SimpleStructField("", "", Data.structTag)
      )
    }
  }

  /**
   * The id is appended raw to both prefixes, with no URL encoding.
   */
  private val urlPrefix = s"https://www.itslaw.com/api/v1/lawRegulations/lawRegulation?lawAndRegulationId="
  private val refererPrefix = "https://www.itslaw.com/search/lawsAndRegulations/lawAndRegulation?searchMode=lawsAndRegulations&lawAndRegulationId="

  /**
   * Being lazy, the pipeline is first built on first call, after authorize has already run.
   */
  lazy val query: (QueryInput) => QueryOutput = {
    sync {
      {x: QueryInput =>
        // The request from Get is taken apart only to prepend a Referer header built from the same
        // id; all other parts pass through unchanged.
        Get(urlPrefix + x.lawAndRegulationId) match {
          case HttpRequest(method, uri, headers, entity, protocol) =>
            HttpRequest(method, uri, Referer(refererPrefix + x.lawAndRegulationId) :: headers, entity, protocol)
        }
      } ~>
        sendReceive ~>
        {(responseFuture: Future[HttpResponse]) =>
          responseFuture.map {
            (response: HttpResponse) =>
              // A non-success status throws inside map, so the future fails with a
              // RuntimeException whose message is the response body text.
              if (response.status.isSuccess) {
                val unmarshaler = unmarshal[QueryOutput]
                response match {
                  // the body is re-labelled as JSON before unmarshalling
                  case HttpResponse(status, entity, headers, protocol) =>
                    // The spray-json unmarshaller accepts only application/json, so a body sent
                    // under another content type would be rejected even if it holds valid JSON.
                    unmarshaler(HttpResponse(status, HttpEntity(ContentType(MediaTypes.`application/json`), entity.data), headers, protocol))
                }
              } else {
                throw new RuntimeException(response.entity.asString)
              }
          }
        }
    }
  }

  def main(args: Array[String]): Unit = {
    // Prints the case class toString; the paragraphs Array inside Detail prints as an array
    // reference, not its items.
    println(query(QueryInput("924d8176-9f50-49ff-87c0-05e1f2295f06")))
  }
}
