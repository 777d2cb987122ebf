/*
 * Turns touch gestures on the map editor into edits or navigation, depending on activity.editMode.
 * onDown prepares each gesture. It clears suggestions, flags the suggestion window's cancellers,
 * selects an element or records an image drag offset, and stops any running fling. onScroll does
 * the per-mode work: snapping a branch end, moving or tilting the root, dragging or rotating an
 * image, reshaping an arrow, or panning the map. onDoubleTap animates a zoom, onFling starts
 * scroller-driven panning and onLongPress opens the drawer. All state is read from and written to
 * the activity, and IMAGE-mode scrolling relies on the dragOffset that onDown stored.
 */
package app.mapedit

import android.animation.ValueAnimator
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Region
import android.view.GestureDetector
import androidx.core.view.GravityCompat
import android.view.MotionEvent

import app.animation.ZoomUpdateListener
import app.html.SuggestHelper
import image.ImageElement
import app.element.Element as BranchNode
import app.map.root.RootBranch

import elrevo.gemmorg.MapEditActivity
import arrow.Arrow
import app.branch.Branch

import kotlin.math.round

/**
 * Keeps no fields besides the activity, so every value shared between callbacks, such as
 * pivotScale, isDragging and dragOffset, lives on that activity.
 */
class MapEditGestureListener(val activity: MapEditActivity) : GestureDetector.SimpleOnGestureListener() {

    /**
     * Returns true on every path, including after a caught exception, so the down event is always
     * reported as handled.
     */
    override fun onDown(event: MotionEvent): Boolean {
        return try {
            // A touch whose x is below 32 px is left alone here; onScroll applies the same bound
            // to the first event of a scroll.
            if (!(event.x < 32f)) {
                activity.clearSuggestion()
                // Sets the cancelled flag on every canceller held by the suggestion window,
                // whatever mode is active.
                for (canceller in activity.suggestInfoWindow.cancellers) {
                    canceller.cancelled = true
                }
                when (activity.editMode) {
                    EditMode.MAP -> {
                        // Skipped during a pinch, so a two-finger zoom does not change the
                        // selection.
                        if (!activity.mScaleDetector.isInProgress) {
                            val mapPoint = activity.screenToMapPoint(event.x, event.y)
                            activity.map.selectElementAt(mapPoint.x, mapPoint.y)
                        }
                    }

                    EditMode.IMAGE -> {
                        // A non-null cursor element that is not an ImageElement makes this cast
                        // throw, and the catch below absorbs it.
                        val cursorElement = activity.map.cursorElement as ImageElement?
                        if (cursorElement != null) {
                            val mapPoint = activity.screenToMapPoint(event.x, event.y)
                            val point = cursorElement.position
                            // Stores where inside the image the finger landed. For example, a
                            // touch at (120,80) on an image at (100,50) gives (20,30). onScroll
                            // subtracts this, so the image does not jump under the finger.
                            cursorElement.dragOffset = PointF(mapPoint.x - point.x, mapPoint.y - point.y)
                        }
                    }

                    EditMode.NORMAL_BRANCH -> MapEditActivity.reorderBranchOnTouch(activity, event)

                    else -> {}
                }

                val scroller = activity.mScroller
                // Halts any fling in progress, so touching the screen stops momentum panning.
                if (!scroller.isFinished) {
                    scroller.forceFinished(true)
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            true
        }
    }

    override fun onLongPress(event: MotionEvent) {
        // Long presses in any mode other than MAP are ignored.
        if (activity.editMode != EditMode.MAP) return

        activity.mDrawerLayout.openDrawer(GravityCompat.START)
        activity.clearSuggestion()
        activity.resetSuggestionFlags()
    }

    /**
     * x and y are the scroll distances since the previous scroll event, not absolute positions.
     * Every branch of this method returns true.
     */
    override fun onScroll(event: MotionEvent?, event2: MotionEvent, x: Float, y: Float): Boolean {
        return when {
            // A missing first event, or a scroll that began in the 32 px left strip, is consumed
            // without any effect.
            event == null || event.x < 32f -> true
            activity.map.graphicModule.scrollLocked -> true
            else -> {
                when (activity.editMode) {
                    EditMode.TOP_BRANCH -> {
                        if (!activity.mScaleDetector.isInProgress) {
                            // The root is excluded because it is edited in ROOT mode. Any other
                            // element that is a BranchNode is then cast to Branch.
                            val selectedElement = activity.map.cursorElement as? BranchNode

                            if (selectedElement != null && selectedElement !is RootBranch) {
                                val selectedBranch = selectedElement as Branch
                                val mapPoint = activity.screenToMapPoint(event2.x, event2.y)
                                val endPoint = selectedBranch.endPoint
                                // A 128 by 128 square, ±64 map units, around the branch end. A
                                // drag that leaves it ends branch editing.
                                val selectionRegion = Region(
                                    Rect(
                                        endPoint.x.toInt() - 64,
                                        endPoint.y.toInt() - 64,
                                        endPoint.x.toInt() + 64,
                                        endPoint.y.toInt() + 64
                                    )
                                )
                                if (!selectionRegion.contains(mapPoint.x.toInt(), mapPoint.y.toInt())) {
                                    activity.resetToMapMode()
                                } else {
                                    val touchPoint = activity.screenToMapPoint(event2.x, event2.y)
                                    val rootPoint = activity.map.root.originPoint()
                                    val distance = SuggestHelper.distance(rootPoint, touchPoint)
                                    // Distance snaps to multiples of 5. For example, 47.6 / 5 =
                                    // 9.52, which rounds to 10, giving 50.
                                    val distStep = round(distance / 5f) * 5f
                                    // The angle grid is 2.5 degrees, about 0.0436 rad.
                                    val angleStep = Math.toRadians(2.5).toFloat()

                                    val rootPoint2 = activity.map.root.originPoint()
                                    val angle = SuggestHelper.angleBetween(rootPoint2, touchPoint)
                                    // For example, an angle of 0.1 rad gives 0.1 / 0.0436 ≈ 2.29,
                                    // which rounds to 2, giving about 0.0873 rad.
                                    val snappedAngle = round(angle / angleStep) * angleStep

                                    val rootPoint3 = activity.map.root.originPoint()
                                    // The new end is rebuilt in polar form from the root origin,
                                    // using the snapped angle and distance.
                                    val newEndPoint = SuggestHelper.offsetPoint(rootPoint3, snappedAngle, distStep)
                                    val currentEnd = selectedBranch.endPoint

                                    // Nothing is changed until the snapped end differs, so finger
                                    // motion within one grid cell costs no relayout.
                                    if (currentEnd.x != newEndPoint.x || currentEnd.y != newEndPoint.y) {
                                        selectedBranch.moveEndTo(newEndPoint)
                                        // pivotScale holds the branch angle from the previous
                                        // update (set below), so angleDiff is how far the branch
                                        // turned in this step.
                                        val angleDiff =
                                            SuggestHelper.angleDifference(selectedBranch.angle, activity.pivotScale)

                                        // Rotate the child branches by the same amount, kept within 0..2π
                                        for (element in selectedBranch.childBranches(false)) {
                                            val elemBranch = element as Branch
                                            var adjustedAngle = elemBranch.angle + angleDiff
                                            // Negative angles get whole turns added, and angles
                                            // above 2π are reduced modulo 2π. For example, -0.5
                                            // becomes about 5.783.
                                            while (adjustedAngle < 0f) {
                                                adjustedAngle = (adjustedAngle + 6.283185307179586).toFloat()
                                            }

                                            if (adjustedAngle > 6.283185307179586) {
                                                adjustedAngle %= 6.2831855f
                                            }

                                            elemBranch.applyAngle(adjustedAngle)
                                        }

                                        // Relayout starts from the top branch, so everything under
                                        // it is placed against the moved end.
                                        Branch.layoutFrom(selectedBranch.topBranch())
                                        activity.map.invalidate()
                                        // Stores the new angle as the baseline for the next
                                        // scroll's difference.
                                        activity.pivotScale = selectedBranch.angle

                                        activity.map.updateElements()
                                        activity.map.notifyModified()
                                    }
                                }
                            }
                        }
                    }

                    EditMode.ROOT -> {
                        if (!activity.mScaleDetector.isInProgress) {
                            var touchPoint = activity.screenToMapPoint(event2.x, event2.y)
                            // A copy of the root position, so later edits to the root do not move
                            // this hit box.
                            val rootPosition =
                                PointF(activity.map.root.position.x, activity.map.root.position.y)
                            val rootRegion = Region(
                                Rect(
                                    rootPosition.x.toInt() - 64,
                                    rootPosition.y.toInt() - 64,
                                    rootPosition.x.toInt() + 64,
                                    rootPosition.y.toInt() + 64
                                )
                            )
                            if (rootRegion.contains(touchPoint.x.toInt(), touchPoint.y.toInt())) {
                                // If the touch, snapped to a 10-unit grid, equals the root's end
                                // point, the end point itself is used. For example, (203,98) snaps
                                // to (200,100).
                                if (round(touchPoint.x / 10f) * 10f == activity.map.root.endPoint.x &&
                                    round(touchPoint.y / 10f) * 10f == activity.map.root.endPoint.y
                                ) {
                                    // From here touchPoint refers to the root's own endPoint
                                    // PointF, so the snapping assignments below write into that
                                    // object.
                                    touchPoint = activity.map.root.endPoint
                                }
                                // Snap onto the origin when within 5px of it
                                if (touchPoint.x > activity.map.root.originPoint().x - 5f) {
                                    // Both bounds are strict, so a touch exactly 5 units from the
                                    // origin is not snapped.
                                    if (touchPoint.x < activity.map.root.originPoint().x + 5f) {
                                        touchPoint.x = activity.map.root.originPoint().x
                                    }
                                }
                                if (touchPoint.y > activity.map.root.originPoint().y - 5f) {
                                    if (touchPoint.y < activity.map.root.originPoint().y + 5f) {
                                        touchPoint.y = activity.map.root.originPoint().y
                                    }
                                }
                                val root = activity.map.root
                                root.moveTo(touchPoint)
                                root.placeAt(touchPoint)
                                activity.map.root.update()
                                activity.map.invalidate()
                            } else {
                                // Outside the root's hit box the drag tilts the root. The step is
                                // round(d/25)·5, so x = 37 gives 5, and deltas under 12.5 px add
                                // nothing.
                                val stepX = (round(x / 5f / 5f) * 5f).toDouble()
                                val stepY = (round(y / 5f / 5f) * 5f).toDouble()
                                val signY = if (touchPoint.y < activity.map.root.position.y) -1 else 1
                                // The signs depend on which side of the root the finger is on. For
                                // example, with the finger right of and below the root, y = 30
                                // gives tilt += 5·(-1) = -5, truncated to Int.
                                val signX = if (!(touchPoint.x > activity.map.root.position.x)) 1 else -1
                                activity.map.root.tilt =
                                    (stepY * signX + (stepX * signY + activity.map.root.tilt)).toInt()
                                activity.map.root.update()
                                activity.map.invalidate()
                            }
                        }
                    }

                    EditMode.IMAGE -> {
                        if (!activity.mScaleDetector.isInProgress) {
                            val touchPoint = activity.screenToMapPoint(event2.x, event2.y)
                            val image = activity.map.cursorElement as? ImageElement
                            if (image != null) {
                                // A drag inside the image's hit area moves the image, and a drag
                                // anywhere else rotates it.
                                if (image.hitArea().contains(touchPoint.x.toInt(), touchPoint.y.toInt())) {
                                    val offset = image.dragOffset
                                    // The offset recorded in onDown keeps the grab point under the
                                    // finger.
                                    val movedX = (touchPoint.x - offset.x).toInt()
                                    val movedY = (touchPoint.y - offset.y).toInt()
                                    // Snap onto the base position when within 5px of it
                                    val snappedX =
                                        if (movedX.toFloat() < image.parent.imageBasePosition.x + 5f &&
                                            movedX.toFloat() > image.parent.imageBasePosition.x - 5f
                                        ) image.parent.imageBasePosition.x.toInt() else movedX
                                    val snappedY =
                                        if (movedY.toFloat() < image.parent.imageBasePosition.y + 5f &&
                                            movedY.toFloat() > image.parent.imageBasePosition.y - 5f
                                        ) image.parent.imageBasePosition.y.toInt() else movedY
                                    val newPosition = PointF(snappedX.toFloat(), snappedY.toFloat())
                                    val imageBasePosition = image.parent.imageBasePosition
                                    // The position is stored in polar form around the parent's
                                    // imageBasePosition. The angle is relative to the parent
                                    // branch's angle, or to 0 when the parent is not a Branch.
                                    val parentAngle = (image.parent as? Branch)?.angle ?: 0f
                                    image.relativeAngle = SuggestHelper.angleDifference(
                                        SuggestHelper.angleBetween(imageBasePosition, newPosition),
                                        parentAngle
                                    )
                                    image.baseDistance = SuggestHelper.distance(imageBasePosition, newPosition)
                                    image.update()
                                    // Arrows whose source is this exact image (matched by
                                    // identity) are updated, so they follow the moved image.
                                    val attachedArrows = image.map.arrowList.filter { it.source === image }
                                    for (arrow in attachedArrows) {
                                        arrow.update()
                                    }
                                    activity.map.invalidate()
                                } else {
                                    // Scroll deltas are scaled by 1/500, so a 50 px drag
                                    // contributes 0.1 rad before the sign rules below are applied.
                                    val deltaX = (x / 500f).toDouble()
                                    val deltaY = (y / 500f).toDouble()
                                    val position = image.position
                                    val signY = if (touchPoint.y < position.y) -1 else 1
                                    val rotationDelta =
                                        deltaY * (if (!(touchPoint.x > position.x)) 1 else -1) + deltaX * signY
                                    val newRotation = (image.rotation + rotationDelta).toFloat()
                                    image.rotation = newRotation
                                    // Wraps the rotation by at most one turn into the 0..2π range.
                                    if (newRotation < 0f) {
                                        image.rotation = (newRotation + 6.283185307179586).toFloat()
                                    } else {
                                        val rotationValue = newRotation.toDouble()
                                        if (rotationValue > 6.283185307179586) {
                                            image.rotation = (rotationValue - 6.283185307179586).toFloat()
                                        }
                                    }
                                    // Rotation is quantized to 1/32 rad. For example, 0.1 gives
                                    // round(3.2) = 3, which is 0.09375.
                                    image.rotation = round(image.rotation * 32f) / 32f
                                    image.update()
                                    activity.map.invalidate()
                                }
                            }
                        }
                    }

                    EditMode.ARROW -> {
                        // Requires the cursor element to be an Arrow; otherwise ARROW scrolls
                        // change nothing.
                        if (!activity.mScaleDetector.isInProgress && activity.map.cursorElement is Arrow) {
                            val arrow = activity.map.cursorElement as Arrow
                            val touchPoint = activity.screenToMapPoint(event2.x, event2.y)
                            val headPoint = arrow.headPoint
                            val headRegion = Region(
                                Rect(
                                    headPoint.x.toInt() - 64,
                                    headPoint.y.toInt() - 64,
                                    headPoint.x.toInt() + 64,
                                    headPoint.y.toInt() + 64
                                )
                            )
                            // The touch is projected onto the segment from the source anchor to
                            // the head, and a ratio strictly between 0 and 1 is treated as a touch
                            // alongside the arrow.
                            val ratio =
                                SuggestHelper.project(touchPoint, arrow.source.anchorPoint(), arrow.headPoint).ratio
                            // The head region is checked first. The head snaps to a 5-unit grid,
                            // so (123,77) becomes (125,75).
                            if (headRegion.contains(touchPoint.x.toInt(), touchPoint.y.toInt())) {
                                arrow.headPoint = PointF(round(touchPoint.x / 5f) * 5f, round(touchPoint.y / 5f) * 5f)
                                arrow.updatePath()
                            } else if (ratio > 0f && ratio < 1f) {
                                val offset =
                                    SuggestHelper.project(touchPoint, arrow.source.anchorPoint(), arrow.headPoint).offset
                                // Curvature is the projection's offset snapped to multiples of 5,
                                // and updatePath rebuilds the drawn shape from it.
                                arrow.curvature = round(offset / 5f) * 5f
                                arrow.updatePath()
                            } else {
                                // A drag away from both the head and the arrow's span ends arrow
                                // editing.
                                activity.resetToMapMode()
                            }
                            activity.map.invalidate()
                        }
                    }

                    EditMode.MAP -> {
                        if (!activity.mScaleDetector.isInProgress) {
                            // Screen deltas are divided by the scale so panning tracks the finger.
                            // At scale 2, a 40 px drag scrolls 20 map units.
                            activity.map.scrollBy(
                                (x / activity.map.graphicModule.scale).toInt(),
                                (y / activity.map.graphicModule.scale).toInt()
                            )
                        }
                    }

                    else -> {}
                }

                // Runs after every mode that gets this far, including modes that changed nothing.
                activity.map.graphicModule.recalculate()
                activity.resetSuggestionFlags()
                true
            }
        }
    }

    /**
     * Double taps do nothing outside MAP mode.
     */
    override fun onDoubleTap(event: MotionEvent): Boolean {
        if (activity.editMode != EditMode.MAP) return true

        val mapPoint = activity.screenToMapPoint(event.x, event.y)
        // isDragging alternates on each double tap, so zooms toggle between doubling and halving.
        // For example, a scale of 1 goes to 2 and then back to 1.
        activity.isDragging = !activity.isDragging
        val targetZoom =
            if (activity.isDragging) activity.map.graphicModule.scale * 2.0f
            else activity.map.graphicModule.scale * 0.5f

        // Animates from the current scale to the target over 300 ms, and the update listener
        // receives the tapped map point.
        val animator = ValueAnimator.ofFloat(activity.map.graphicModule.scale, targetZoom)
        animator.duration = 300L
        animator.addListener(MapEditAnimatorListener(activity))
        animator.addUpdateListener(ZoomUpdateListener(activity, mapPoint, 1))
        animator.start()

        activity.clearSuggestion()
        activity.resetSuggestionFlags()
        return true
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // Flings only pan in MAP mode and need the gesture's first event.
        if (e1 != null && activity.editMode == EditMode.MAP) {
            val visibleRect = Rect()
            activity.map.getLocalVisibleRect(visibleRect)

            // Starts from the visible rect's top-left with velocity negated and divided by 4. For
            // example, 2000 px/s becomes -500. The bounds are effectively unlimited.
            activity.mScroller.fling(
                visibleRect.left,
                visibleRect.top,
                (-velocityX / 4f).toInt(),
                (-velocityY / 4f).toInt(),
                -Int.MAX_VALUE,
                Int.MAX_VALUE,
                -Int.MAX_VALUE,
                Int.MAX_VALUE
            )

            // The scroll animator's duration is matched to the fling's computed duration before it
            // starts.
            activity.mScrollAnimator.duration = activity.mScroller.duration.toLong()
            activity.mScrollAnimator.start()
            activity.map.postInvalidate()
        }
        return true
    }
}
