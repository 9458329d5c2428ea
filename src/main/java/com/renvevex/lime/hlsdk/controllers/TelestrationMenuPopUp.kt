/*
 * Shows a pop-up menu, anchored to a view, where the user picks a telestration tool and one of
 * four colours, and reports each choice to a listener. showPopupWindow inflates the layout,
 * creates the window, places it using offsets that depend on orientation, then highlights the
 * current tool and colour and attaches click handlers. Those handlers update currentTool and
 * currentColor, and tapping the choice that is already active closes the window. setListener must
 * be called before the window is shown, because dismissal and every click call the lateinit
 * listener.
 */
package com.renvevex.lime.hlsdk.controllers

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import com.renvevex.lime.hlsdk.databinding.TelestrationMenuLayoutBinding
import com.renvevex.lime.hlsdk.views.TelestrationColor
import com.renvevex.lime.hlsdk.views.TelestrationTool

class TelestrationMenuPopUp(
    private val container: View,
    private var currentColor: Int,
    private var currentTool: TelestrationTool,
    private val isQKOEnabled: Boolean
) : InCallActionsForTelestrationMenu {
    /**
     * Set only by showPopupWindow, so the private click and selection helpers assume that call has
     * already run.
     */
    private lateinit var popupWindow: PopupWindow
    private lateinit var binding: TelestrationMenuLayoutBinding
    /**
     * Read by the dismiss listener and by every click handler, so it throws if setListener was
     * never called.
     */
    private lateinit var listener: TelestrationMenuClickListener
    fun showPopupWindow(telestrationOption: View): TelestrationMenuPopUp {
        val inflater =
            container.context.let { LayoutInflater.from(it) }
        // The container must be a ViewGroup; here it only supplies layout parameters, and passing
        // false keeps the inflated view out of it.
        val customView = inflater.let { TelestrationMenuLayoutBinding.inflate(it, container as ViewGroup, false) }
        binding = customView
        val view: View = binding.root
        popupWindow = PopupWindow(
            view,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            true
        )
        // Runs on any dismissal, whether from reselecting a choice, closeCurrent or the system,
        // and always notifies the listener in this order.
        popupWindow.setOnDismissListener {
            listener.onTelestrationMenuDismissed()
            listener.onDismiss()
        }
        popupWindow.setBackgroundDrawable(null)
        // With BOTTOM or END gravity, the x offset counts inward from the window's right edge and
        // the y offset upward from its bottom.
        popupWindow.showAtLocation(
            telestrationOption,
            Gravity.BOTTOM or Gravity.END,
            getPopupXOffset(telestrationOption),
            getPopupYOffset(telestrationOption)
        )
        // Runs after showing the window; binding is already assigned, so the views exist.
        setPopUpUi()
        return this
    }

    /**
     * Gives a pixel margin read from a dimension resource, using the larger resource when
     * isQKOEnabled is true.
     */
    private fun calculateOffset(context: Context) =
        context.resources.getDimension(
            if (isQKOEnabled) com.renvevex.lime.hlsdk.R.dimen.dimen_16 else com.renvevex.lime.hlsdk.R.dimen.dimen_8
        ).toInt()

    private fun getPopupXOffset(anchor: View): Int {
        val margin = calculateOffset(anchor.context)
        // Landscape example: a 16 px margin and a 48 px wide anchor give 16/2 + 48 = 56, which
        // moves the menu past the anchor sideways.
        return if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) margin else margin / 2 + anchor.measuredWidth
    }

    private fun getPopupYOffset(anchor: View): Int {
        val margin = anchor.context.let { calculateOffset(it) }
        // Mirrors the x rule, so the anchor is cleared vertically in portrait. measuredHeight is 0
        // if the anchor has not been measured yet.
        return if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) margin / 2 + anchor.measuredHeight else margin
    }

    fun setListener(listener: TelestrationMenuClickListener) {
        this.listener = listener
    }

    private fun setTools() {
        when (currentTool) {
            TelestrationTool.PEN -> {
                binding.penWrapper.isSelected = true
            }
            TelestrationTool.PIN -> {
                binding.pinWrapper.isSelected = true
            }
            TelestrationTool.ARROW -> {
                binding.arrowWrapper.isSelected = true
            }
            else -> binding.penWrapper.isSelected = true
        }
    }


    private fun setPopUpUi() {
        setTools()
        setColor()
        binding.color1.setOnClickListener {
            setSelectedColor(TelestrationColor.BLUE)
            it.isSelected = true
        }
        binding.color2.setOnClickListener {
            setSelectedColor(TelestrationColor.GREEN)
            it.isSelected = true
        }
        binding.color3.setOnClickListener {
            setSelectedColor(TelestrationColor.YELLOW)
            it.isSelected = true
        }
        binding.color4.setOnClickListener {
            setSelectedColor(TelestrationColor.RED)
            it.isSelected = true
        }
        binding.pinWrapper.setOnClickListener {
            // The listener hears about the tool before setCurrentTool runs, so a reselection
            // reports the tool and then fires the dismiss callbacks.
            listener.onPinSelected()
            setCurrentTool(TelestrationTool.PIN)
            resetToolSelection()
            it.isSelected = true
        }
        binding.penWrapper.setOnClickListener {
            listener.onPenSelected()
            setCurrentTool(TelestrationTool.PEN)
            resetToolSelection()
            it.isSelected = true
        }
        binding.arrowWrapper.setOnClickListener {
            listener.onArrowSelected()
            setCurrentTool(TelestrationTool.ARROW)
            resetToolSelection()
            it.isSelected = true
        }
    }

    private fun setCurrentTool(tool: TelestrationTool) {
        // Compares against the old value, so it must run before the assignment below.
        if(currentTool == tool) {
            popupWindow.dismiss()
        }
        currentTool = tool
    }

    private fun resetColorSelection() {
        binding.color1.isSelected = false
        binding.color2.isSelected = false
        binding.color3.isSelected = false
        binding.color4.isSelected = false
    }


    private fun resetToolSelection() {
        binding.pinWrapper.isSelected = false
        binding.penWrapper.isSelected = false
        binding.arrowWrapper.isSelected = false
    }

    private fun setSelectedColor(color: TelestrationColor) {
        val colorInt = color.convertHexStringToInt()
        // On a reselection, the dismiss callbacks fire first and onColorSelected still follows
        // afterwards.
        if(colorInt == currentColor) {
            popupWindow.dismiss()
        }
        resetColorSelection()
        listener.onColorSelected(color)
        currentColor = color.convertHexStringToInt()
    }

    private fun getOrientation(): Int = container.resources.configuration.orientation

    private fun setColor() {
        // find returns null when currentColor matches none of the four colours, and the else
        // branch then highlights color1.
        val color =
            getColorListAvailable().find { it.convertHexStringToInt() == currentColor }
        when (color) {
            TelestrationColor.BLUE -> {
                binding.color1.isSelected = true
            }
            TelestrationColor.GREEN -> {
                binding.color2.isSelected = true
            }
            TelestrationColor.YELLOW -> {
                binding.color3.isSelected = true
            }
            TelestrationColor.RED -> {
                binding.color4.isSelected = true
            }
            else -> binding.color1.isSelected = true
        }
    }

    private fun getColorListAvailable(): Array<TelestrationColor> {
        return  arrayOf(TelestrationColor.BLUE, TelestrationColor.GREEN, TelestrationColor.YELLOW, TelestrationColor.RED)
    }

    private fun TelestrationColor.convertHexStringToInt(): Int =
        Color.parseColor(colorString)

    override fun closeCurrent() {
        // The guard lets this be called safely before showPopupWindow, or repeatedly.
        if (this::popupWindow.isInitialized) {
            popupWindow.dismiss()
        }
    }
}
