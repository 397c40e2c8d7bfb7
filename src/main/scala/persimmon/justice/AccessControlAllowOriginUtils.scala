package persimmon.justice

import akka.actor.ActorSystem
import akka.util.Timeout
import spray.http.HttpHeader
import spray.http.HttpHeaders.RawHeader

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

/**
 * What a spray client pipeline needs: the actor system, its execution context and timeout, a
 * Referer header, and sync to wait for a pipeline's result.
 */
trait AccessControlAllowOriginUtils {

  implicit lazy val system: ActorSystem = ActorSystem(getClass.getSimpleName.stripSuffix("$"))

  implicit lazy val executionContext: ExecutionContext = system.dispatcher

  implicit lazy val timeout: Timeout = Timeout(60.seconds)

  def Referer(value: String): HttpHeader = RawHeader("Referer", value)

  def sync[I, O](pipeline: I => Future[O]): I => O = input => Await.result(pipeline(input), timeout.duration)

}
