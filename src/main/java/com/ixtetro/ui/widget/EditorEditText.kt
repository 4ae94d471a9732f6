/*
 * A multi-line code editor built on AppCompatEditText. It draws a line-number gutter and a ↵
 * marker at each line break, sends touches to a gesture detector first, and replays undo/redo
 * entries held by an UndoRedoHelper. setText sizes the horizontal padding to fit the widest line
 * number and the ↵ glyph, then attaches a new UndoRedoHelper. undo and redo move the helper's
 * editHistory position, rewrite the affected range, place the caret, and then notify the
 * registered OnUndoRedoListener.
 */
package com.ixtetro.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.Selection
import android.text.TextPaint
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Scroller
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.ixtetro.R

import editor.EditorGestureListener
import editor.EditorMovementMethod
import editor.UndoRedoHelper

@SuppressLint("RtlHardcoded")
class EditorEditText constructor(
    context: Context,
    attrs: AttributeSet?
) : AppCompatEditText(context, attrs, 0) {
    val lineNumberPaint: TextPaint
    val lineNumberBgPaint: Paint
    val lineNumberSpacing: Int
    val scroller: Scroller
    val gestureDetector: GestureDetector
    var undoRedo: UndoRedoHelper? = null
    var undoRedoListener: OnUndoRedoListener? = null

    init {
        isSingleLine = false
        gravity = Gravity.TOP or Gravity.LEFT
        setTextIsSelectable(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textCursorDrawable = null
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
            } else {
                breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        isCursorVisible = true
        setBackgroundResource(R.color.transparent)

        val monospaceTypeface = Typeface.createFromAsset(context.assets, "fira_code.ttf")
        typeface = monospaceTypeface
        movementMethod = EditorMovementMethod()

        // The gutter paint uses the same monospace typeface and text size as the editor, so its
        // digits line up with the text rows; its strokeWidth sets the width of the divider line
        // drawn in onDraw.
        lineNumberPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.line_number)
            textSize = this@EditorEditText.textSize
            typeface = monospaceTypeface
            strokeWidth = resources.getDimension(R.dimen.editor_line_number_divider_width)
        }
        lineNumberBgPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.line_number_bg)
        }

        // This is the gap between the numbers and the divider, and between the divider and the
        // text.
        lineNumberSpacing = resources.getDimensionPixelOffset(R.dimen.editor_line_number_spacing)

        // This is placeholder horizontal padding until setText measures the gutter and the ↵
        // marker.
        val emptyHorizontalPadding = resources.getDimensionPixelOffset(R.dimen.editor_empty_horizontal_padding)
        setPadding(emptyHorizontalPadding, paddingTop, emptyHorizontalPadding, paddingBottom)

        scroller = Scroller(context)
        setScroller(scroller)

        val listener = EditorGestureListener(this@EditorEditText)
        gestureDetector = GestureDetector(context, listener)
    }

    /**
     * position is the index of the next redo entry, so undo steps it back one and reads that
     * entry. Nothing changes when position is 0 or no helper exists, but the listener is still
     * called.
     */
    fun undo() {
        val helper = undoRedo
        if (helper != null) {
            val editHistory = helper.editHistory
            val edit = if (editHistory.position == 0) {
                null
            } else {
                editHistory.position--
                editHistory.history[editHistory.position]
            }
            if (edit != null) {
                val text = helper.editText.editableText
                val start = edit.start
                // The text the edit inserted runs from start for after.length characters. For
                // example, typing "ab" at 5 (before "", after "ab") replaces 5..7 with "" and puts
                // the caret at 5.
                val end = start + (edit.after?.length ?: 0)
                // isUndoOrRedo is true only while the replace runs, so the helper can tell this
                // change apart from ordinary typing.
                helper.isUndoOrRedo = true
                text.replace(start, end, edit.before)
                helper.isUndoOrRedo = false
                // Every UnderlineSpan in the whole buffer is removed, not only those in the edited
                // range.
                for (span in text.getSpans(0, text.length, UnderlineSpan::class.java)) {
                    text.removeSpan(span)
                }
                Selection.setSelection(text, start + (edit.before?.length ?: 0))
            }
        }
        undoRedoListener?.onUndoRedo()
    }

    /**
     * Redo reads the entry at position and then advances it. It stops once position reaches
     * history.size.
     */
    fun redo() {
        val helper = undoRedo
        if (helper != null) {
            val editHistory = helper.editHistory
            val edit = if (editHistory.position >= editHistory.history.size) {
                null
            } else {
                val next = editHistory.history[editHistory.position]
                editHistory.position++
                next
            }
            if (edit != null) {
                val text = helper.editText.editableText
                val start = edit.start
                // The mirror of undo: the original before text is replaced by after. Using the
                // same example, "" at 5..5 becomes "ab" and the caret moves to 7.
                val end = start + (edit.before?.length ?: 0)
                helper.isUndoOrRedo = true
                text.replace(start, end, edit.after)
                helper.isUndoOrRedo = false
                for (span in text.getSpans(0, text.length, UnderlineSpan::class.java)) {
                    text.removeSpan(span)
                }
                Selection.setSelection(text, start + (edit.after?.length ?: 0))
            }
        }
        undoRedoListener?.onUndoRedo()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val text = text ?: return
        // This is reached through the superclass constructor before init assigns the paints, so
        // the Kotlin non-null val can still be null here.
        if (text.isEmpty() || lineNumberPaint == null) return

        // baseX is the divider's x position, lineNumberSpacing to the left of where the text
        // begins; the gutter background fills from 0 to baseX.
        val baseX = paddingLeft - lineNumberSpacing.toFloat()
        canvas.drawLine(
            baseX,
            scrollY.toFloat(),
            baseX,
            height.toFloat() - paddingBottom + scrollY,
            lineNumberPaint
        )
        canvas.drawRect(
            0F,
            scrollY.toFloat(),
            baseX,
            height.toFloat() - paddingBottom + scrollY,
            lineNumberBgPaint
        )

        // Only the layout rows that overlap the visible scroll window are walked.
        val firstLine = layout.getLineForVertical(scrollY)
        val lastLine = layout.getLineForVertical(scrollY + height)

        if (firstLine > lastLine) {
            return
        }

        // A number is drawn on the first visible row and on every row following a line break
        var lineNumber = text.subSequence(0, layout.getLineStart(firstLine)).count { it == '\n' }
        var isFirst = true
        for (i in firstLine..lastLine) {
            if (isFirst) {
                isFirst = false
                // Numbers are right-aligned so that their right edge sits one spacing left of the
                // divider.
                lineNumberPaint.textAlign = Paint.Align.RIGHT
                lineNumber++
                val y = layout.getLineBaseline(i)
                canvas.drawText(
                    lineNumber.toString(),
                    baseX - lineNumberSpacing,
                    y.toFloat(),
                    lineNumberPaint
                )
            }
            // The last layout row is skipped because no break is ever drawn after it.
            if (i == lineCount - 1) {
                continue
            }
            val lastChar = text[layout.getLineEnd(i) - 1]
            if (lastChar == '\r' || lastChar == '\n') {
                lineNumberPaint.textAlign = Paint.Align.CENTER
                // The ↵ glyph is centred just past the end of the row's text.
                val x = paddingLeft + layout.getLineWidth(i)
                val y = layout.getLineBaseline(i)
                canvas.drawText('↵'.toString(), x, y.toFloat(), lineNumberPaint)
                // The row after a break starts a new logical line, so it gets the next number;
                // wrapped continuation rows get none.
                isFirst = true
            }
            if (i == lastLine) {
                return
            }
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The gesture detector gets the first chance at each event, and the default EditText
        // handling runs only when the detector does not consume it.
        return if (gestureDetector.onTouchEvent(event)) {
            true
        } else {
            super.onTouchEvent(event)
        }
    }

    fun setOnUndoRedoListener(listener: OnUndoRedoListener) {
        undoRedoListener = listener
    }


    /**
     * This is called at the end of every undo and redo call, even when no edit was applied.
     */
    interface OnUndoRedoListener {
        fun onUndoRedo()
    }


    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        // setText runs from the superclass constructor before init, when lineNumberPaint is still
        // null.
        if (lineNumberPaint != null) {
            // The gutter is sized only here, from the line count of the text passed in. For
            // example, text with 250 lines measures "250" and adds three spacings for the left
            // padding.
            val lineCount = text.toString().lines().size.toString()
            val lineNumberWidth = Rect()
            lineNumberPaint.getTextBounds(lineCount, 0, lineCount.length, lineNumberWidth)

            val l = lineNumberWidth.width() + lineNumberSpacing * 3

            val eolWidth = Rect()
            lineNumberPaint.getTextBounds("↵", 0, 1, eolWidth)
            // The right padding leaves room for the ↵ marker drawn past the longest row.
            val r = lineNumberSpacing + eolWidth.width()

            setPadding(l, paddingTop, r, paddingBottom)
        }
        super.setText(text, type)
        // Each setText call replaces the helper, and edit history recorded against the earlier
        // text goes with the old helper.
        undoRedo = UndoRedoHelper(this)
    }
}
