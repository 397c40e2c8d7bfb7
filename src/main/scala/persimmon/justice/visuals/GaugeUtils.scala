package persimmon.justice.visuals

object GaugeUtils {
  import java.awt.Color
  def uniform(size: Int, saturation: Double, brightness: Double) =
    (0 until size).map { i =>
      // Float division keeps hues below 1.0, so size 4 gives 0, 0.25, 0.5, 0.75.
      Color.HSBtoRGB(i / size.toFloat, saturation.toFloat, brightness.toFloat)
    }.toArray
  // angle in radians, one full turn spans the whole hue range
  def colorASB(angle: Double, saturation: Double, brightness: Double) = {
    // Angle π gives hue 0.5.
    val hue = (angle / math.Pi / 2.0).toFloat
    Color.HSBtoRGB(hue, saturation.toFloat, brightness.toFloat)
  }
}
