/*
 * Draws two Compose canvas charts: a line chart of each DailySnapshot's totalUsd over time, with
 * currency gridlines and date labels, and a horizontal bar split between three dollar amounts. The
 * line chart builds its drawing lambda inside remember, lays out a plot area inside the canvas,
 * and scales every snapshot into it. It then draws the grid, the path, the dots and the labels in
 * that order. The bar chart gives each positive amount a width in proportion to its share of the
 * sum, laying segments left to right.
 */
package com.zallavo.portfolio.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallavo.portfolio.data.model.DailySnapshot
import java.text.NumberFormat
import java.util.Locale

/**
 * A canvas-drawn line chart showing portfolio value over time.
 */
@Composable
fun PortfolioChart(
    snapshots: List<DailySnapshot>,
    modifier: Modifier = Modifier,
    lineColor: Color = MaterialTheme.colorScheme.primary,
    gridColor: Color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
    labelColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
) {
    val textMeasurer = rememberTextMeasurer()

    // The lambda captures snapshots, the measurer and the three colours, so all of them are keys;
    // if a key were missing, a change to it would keep drawing the old value.
    val drawChart = remember(snapshots, textMeasurer, labelColor, gridColor, lineColor) {
        fun DrawScope.() {
            // Below two snapshots the x spacing further down would divide by size - 1 = 0, so a
            // message is shown instead.
            if (snapshots.size < 2) {
                val message = if (snapshots.isEmpty()) "No history data yet" else "Need at least 2 days of data"
                drawMessage(message, labelColor, textMeasurer)
                return
            }

            // A 60dp gutter on the left holds the value labels drawn at x = 0, and 24dp at the
            // bottom holds the date labels.
            val chartLeft = 60.dp.toPx()
            val chartRight = size.width
            val chartTop = 0f
            val chartBottom = size.height - 24.dp.toPx()
            val chartWidth = chartRight - chartLeft
            val chartHeight = chartBottom - chartTop

            val maxValue = snapshots.maxOf { it.totalUsd }
            // Example: totals from 100 to 200 give minValue 95 and range 210 - 95 = 115, so the
            // top of the plot sits 5% above the maximum.
            val minValue = snapshots.minOf { it.totalUsd } * 0.95 // slight padding
            val range = maxValue * 1.05 - minValue

            // All-zero totals give range 0, and the chart then draws nothing, which also avoids
            // dividing by zero below.
            if (range <= 0) return

            // Draw grid lines
            val gridLines = 4
            val formatter = NumberFormat.getCurrencyInstance(Locale.US).apply {
                maximumFractionDigits = 0
            }

            // The inclusive loop draws five lines: i = 0 sits at chartBottom labelled minValue,
            // and i = 4 sits at chartTop labelled minValue + range.
            for (i in 0..gridLines) {
                val y = chartBottom - (i * chartHeight / gridLines)
                val value = minValue + (i * range / gridLines)

                drawLine(
                    color = gridColor,
                    start = Offset(chartLeft, y),
                    end = Offset(chartRight, y),
                    strokeWidth = 1.dp.toPx(),
                )

                // Label
                val label = formatter.format(value)
                // Labels sit in the left gutter, lifted 8dp above their gridline.
                drawText(
                    textMeasurer = textMeasurer,
                    text = label,
                    topLeft = Offset(0f, y - 8.dp.toPx()),
                    style = TextStyle(color = labelColor, fontSize = 9.sp),
                )
            }

            // Draw line path
            val path = Path()
            // Points are spaced evenly by index, whatever the gaps between dates; with the example
            // above, a total of 200 lands (200 - 95) / 115 ≈ 0.91 of chartHeight above the bottom.
            val points = snapshots.mapIndexed { index, snapshot ->
                val x = chartLeft + (index * chartWidth / (snapshots.size - 1))
                val y = chartBottom - ((snapshot.totalUsd - minValue) / range * chartHeight).toFloat()
                Offset(x, y)
            }

            if (points.isNotEmpty()) {
                // The path starts at the oldest point and joins each later point in list order.
                path.moveTo(points[0].x, points[0].y)
                for (i in 1 until points.size) {
                    path.lineTo(points[i].x, points[i].y)
                }

                // Draw line
                drawPath(
                    path = path,
                    color = lineColor,
                    style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round),
                )

                // Draw dots on data points (if at most 60 points)
                if (points.size <= 60) {
                    // Dots are drawn only for 60 or fewer points, so dense histories show just the
                    // line.
                    points.forEach { point ->
                        drawCircle(
                            color = lineColor,
                            radius = 3.dp.toPx(),
                            center = point,
                        )
                    }
                }
            }

            // X-axis date labels (show first, middle, last)
            val labelIndices = listOf(0, snapshots.size / 2, snapshots.size - 1)
            // Labels go at the first, middle and last index; with exactly two snapshots the middle
            // and last are both index 1, so that label is drawn twice in the same place.
            labelIndices.forEach { idx ->
                if (idx < snapshots.size) {
                    val x = chartLeft + (idx * chartWidth / (snapshots.size - 1))
                    // Drops the first five characters of date; a date shorter than five characters
                    // makes substring throw.
                    val dateStr = snapshots[idx].date.substring(5)
                    // Shifting the text 16dp left places it roughly under its x position, since
                    // the text is not measured.
                    drawText(
                        textMeasurer = textMeasurer,
                        text = dateStr,
                        topLeft = Offset(x - 16.dp.toPx(), chartBottom + 4.dp.toPx()),
                        style = TextStyle(color = labelColor, fontSize = 10.sp),
                    )
                }
            }
        }
    }

    // The chart is always 200dp tall and fills the width, after whatever the caller's modifier
    // sets.
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(200.dp),
        onDraw = drawChart,
    )
}

/**
 * The text is placed at a fixed 80dp left and 8dp above the centre, not by its measured size.
 */
private fun DrawScope.drawMessage(text: String, color: Color, textMeasurer: TextMeasurer) {
    drawText(
        textMeasurer = textMeasurer,
        text = text,
        topLeft = Offset(
            x = size.width / 2 - 80.dp.toPx(),
            y = size.height / 2 - 8.dp.toPx(),
        ),
        style = TextStyle(color = color, fontSize = 14.sp),
    )
}

/**
 * Asset breakdown visualization - a simple horizontal stacked bar.
 */
@Composable
fun BreakdownChart(
    bitcoinUsd: Double,
    plaidUsd: Double,
    manualUsd: Double,
    modifier: Modifier = Modifier,
) {
    val total = bitcoinUsd + plaidUsd + manualUsd
    // When the amounts sum to zero or less, no Canvas is emitted at all.
    if (total <= 0) return

    val btcColor = Color(0xFFF7931A)
    val investColor = Color(0xFF4CAF50)
    val manualColor = Color(0xFF2196F3)

    // Chained to builds Pair(Pair(label, value), colour); amounts of zero or below get no segment.
    val segments = listOf(
        "Bitcoin" to bitcoinUsd to btcColor,
        "Investments" to plaidUsd to investColor,
        "Manual" to manualUsd to manualColor,
    ).filter { (labelAndValue, _) -> labelAndValue.second > 0 }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(24.dp),
        onDraw = {
            var xOffset = 0f
            segments.forEach { (labelAndValue, color) ->
                val fraction = labelAndValue.second / total
                // Example: 50, 30 and 20 on a 300px canvas give widths 150, 90 and 60.
                val segmentWidth = (fraction * size.width).toFloat()

                drawRoundRect(
                    color = color,
                    topLeft = Offset(xOffset, 0f),
                    size = Size(segmentWidth, size.height),
                )

                // Each segment starts where the previous one ended, so the segments in the example
                // start at 0, 150 and 240.
                xOffset += segmentWidth
            }
        },
    )
}
