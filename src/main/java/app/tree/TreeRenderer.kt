/*
 * Builds a cloud-like outline by adding randomly sized circles along each child branch's curve
 * into the model's shared path. rebuildPath first sets the model size from the largest cloud
 * holding a branch, then walks each curve, calling drawCircleAt for every circle.
 */
package app.tree

import android.graphics.Path
import app.branch.BezierCurve
import app.branch.Branch
import cloud.CloudElement
import shape.ElementShape

open class TreeRenderer(val model: CloudElement) : ElementShape(model, 2) {

    var jitterBase = 0.5f
    var jitterScale = 0.5f

    final override fun rebuildPath() {
        model.drawing.path.reset()

        // Take the radius of the largest cloud that holds one of the branches.
        var maxR = 24f
        for (branchObj in model.tree.children(false).asSequence()) {
            val branch = branchObj as Branch
            val clouds = model.clouds.cloudList.asSequence()
                .filter { it.tree.children(false).contains(branch) && it.size > maxR }
            for (cloud in clouds) {
                maxR = cloud.size
            }
        }
        model.size = maxR + 16f

        // Place circles along each branch curve with a randomized spacing.
        for (branchObj in model.tree.children(false)) {
            val branch = branchObj as Branch
            val curve = branch.curve
            val spacing = model.size * 0.7f / curve.r()
            // With the defaults, step lies between 0.5 and 1.0 times spacing. It must be positive
            // or the loop never ends.
            val step = ((Math.random() * jitterBase + jitterScale) * spacing).toFloat()
            var t = 0f
            while (t < 1f) {
                drawCircleAt(curve, t)
                t += step
            }
            // Adds a circle at the curve's end even when the last step overshoots 1.
            drawCircleAt(curve, 1f)
        }

        model.drawing.path.close()
    }

    fun drawCircleAt(curve: BezierCurve, t: Float) {
        // With size 46 and the defaults, the radius falls between 23 and 46.
        val r = ((Math.random() * jitterBase + jitterScale) * model.size).toFloat()
        val p = curve.n(t)
        model.drawing.path.addCircle(p.x, p.y, r, Path.Direction.CW)
    }
}
