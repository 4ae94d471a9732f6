/*
 * Arranges child views as a word cloud: each child not yet placed gets a random start point near
 * the middle, then walks outward along a spiral until its box overlaps no box of an already placed
 * child. placedViews holds the shared state: onLayout reads and fills it, and onViewRemoved drops
 * removed children so their space stops blocking others.
 */
package com.ixtetro.ui.widget

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import java.util.Random

class WordCloudView : FrameLayout {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)


    val random = Random()
    val rotations = floatArrayOf(0f, 90f, 270f)
    val placedViews = HashSet<View>()

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        placedViews.remove(child)
    }




    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        for (i in 0.until(childCount)) {
            val child = getChildAt(i);
            // Children already in placedViews keep their first position, so later layout passes
            // only place new children and retry those that found no free spot.
            if (placedViews.contains(child)) {
                continue;
            }
            val w = child.measuredWidth;
            val h = child.measuredHeight;
            // 起始中心点 (x0，y0) 随机落在中间三分之一区域
            var x0 = random.nextInt(maxOf(1, measuredWidth / 3)) + measuredWidth / 3;
            var y0 = random.nextInt(maxOf(1, measuredHeight / 3)) + measuredHeight / 3;
            val points = ArrayList<Point>();
            // Builds spiral steps that are added to x0/y0 cumulatively, so the candidate center
            // drifts outward. The angle grows 0.5 rad per step and the radius m grows by 1 from
            // 10, giving about 315 steps for i in 0 until 10π.
            run {
                var m: Int = 10
                var i: Double = 0.0
                while (i < 5 * Math.PI * 2) {
                    val angle = 5 * i + Math.PI
                    points.add(Point((m * Math.cos(angle)).toInt(), (m++ * Math.sin(angle)).toInt()));
                    i += 0.1;
                }
            }
            for (point in points) {
                x0 += point.x;
                y0 += point.y;
                // Any nonzero rotation swaps width and height for the collision box only.
                val ww = if (child.rotation == 0f) {
                    w
                } else {
                    h
                }
                val hh = if (child.rotation == 0f) {
                    h
                } else {
                    w
                }
                val newRect = Rect(x0 - ww / 2, y0 - hh / 2, x0 + ww / 2, y0 + hh / 2)
                var collision = false;
                placedViews.forEach{
                    // Boxes of placed children are rebuilt from their current center, with the
                    // same swap when rotated.
                    val center = Point((it.left + it.right) / 2, (it.top + it.bottom) / 2);
                    var itemW = it.measuredWidth;
                    var itemH = it.measuredHeight;
                    if (it.rotation != 0f) {
                        val temp = itemW;
                        itemW = itemH;
                        itemH = temp;
                    }
                    val rectf = Rect(center.x - itemW / 2, center.y - itemH / 2, center.x + itemW / 2, center.y + itemH / 2)
                    if (rectIntersect(newRect, rectf)) {
                        collision = true;
                    }
                }
                if (!collision) {
                    // The layout bounds use the unrotated size because View rotation is applied at
                    // draw time.
                    val finalRect = Rect(x0 - w / 2, y0 - h / 2, x0 + w / 2, y0 + h / 2)
                    child.layout(finalRect.left, finalRect.top, finalRect.right, finalRect.bottom)
                    placedViews.add(child)
                    break;
                }
            }
        }
    }

    companion object {
        private fun rectIntersect(r1: Rect, r2: Rect): Boolean {
            // Uses >=, so boxes that only touch count as overlapping, for example r1.right = 100
            // and r2.left = 100.
            return r1.right >= r2.left && r2.right >= r1.left && r1.bottom >= r2.top && r2.bottom >= r1.top
        }
    }

}
