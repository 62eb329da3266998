/*
 * Lets the user edit the connected device's nickname. onResume sets up the action bar with a
 * custom title view, fills the edit field from DeviceIdentity.identity and attaches click, IME
 * Done and text-change listeners. The Done menu item, captured when the menu is built, starts
 * hidden and is shown only while the text is non-blank. Both the IME Done action and the menu item
 * save through DeviceModel.setDeviceNickName, hide the keyboard and hide the item again. Focus is
 * switched off when the keyboard hides and back on when the field is tapped.
 */
package com.zennolor.audioconnect.gaia.ui

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.gaia.data.DeviceIdentity
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.util.TypedValueHelper

class DeviceNameFragment: Fragment() {

    companion object {
        fun getInstance(): DeviceNameFragment {
            return DeviceNameFragment()
        }
    }

    /**
     * Assigned in onCreateOptionsMenu; the null-safe uses below cover listeners that fire before
     * the menu exists.
     */
    private var doneItem: MenuItem? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Without this request onCreateOptionsMenu is not called for the fragment, and doneItem
        // would stay null.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_gaia_settings_device_name, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_device_name_actions, menu)
        menu.findItem(R.id.fragment_device_name_menu_done).apply {
            isVisible = false
            doneItem = this
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as? AppCompatActivity)?.apply {
            supportActionBar?.apply {
                elevation = TypedValueHelper.floatValue(requireContext(), 4f)
                show()
                // Assigning displayOptions replaces every flag, leaving only the custom view
                // shown; tvTitle is looked up after setCustomView because it is found through the
                // activity's views.
                displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM;
                setCustomView(R.xml.custom_actionbar)
                activity?.findViewById<TextView>(R.id.tvTitle)?.text = getString(R.string.title_setting_device_name)
                activity?.findViewById<TextView>(R.id.tvTitle)?.textSize = 18f
                // Converts 4 dp to pixels, e.g. 4 * 2.0 density = 8 px.
                elevation =(4 * resources.displayMetrics.density)
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
            }
        }

        val editText = requireView().findViewById<EditText>(R.id.editTextDeviceNickName ).apply {
            // Throws if no identity is set when the fragment resumes.
            val deviceIdentity = DeviceIdentity.identity!!
            setText(deviceIdentity.nickName)
            // Tapping is the way back into editing, because hideKeyboard makes the field
            // unfocusable; it also re-checks whether Done should show.
            setOnClickListener { 
                doneItem?.apply {
                    isVisible = !text.isNullOrBlank()
                }
                showKeyboard()
            }
            setOnEditorActionListener { v, actionId, event ->
                when(actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        // Consumes the Done action only when the text is non-blank; otherwise
                        // returning false lets the IME handle the action its default way.
                        if(v.text.isNotBlank()) {
                            hideKeyboard()
                            DeviceModel.setDeviceNickName(v.text.toString())
                            doneItem?.isVisible = false
                            return@setOnEditorActionListener true
                        }
                    }
                }
                false
            }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                // Runs on every edit, so whitespace-only text hides Done just like empty text.
                override fun afterTextChanged(s: Editable) {
                    doneItem?.apply {
                        isVisible = !s.isNullOrBlank()
                    }
                }
            })
        }
    }


    override fun onStop() {
        super.onStop()
        // Closes the soft keyboard so it does not stay open after the fragment leaves the screen.
        hideKeyboard()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when(item.itemId) {
            android.R.id.home -> {
                // Both branches still fall through to the superclass call, whose result is
                // returned.
                fragmentManager?.popBackStack()
            }
            R.id.fragment_device_name_menu_done -> {
                onClickDone()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onClickDone() {
        val editText = requireView().findViewById<EditText>(R.id.editTextDeviceNickName)
        // Blank names are ignored, leaving the keyboard and Done item as they were.
        if(editText.text.isNotBlank()) {
            DeviceModel.setDeviceNickName(editText.text.toString())
            hideKeyboard()
            doneItem?.isVisible = false
        }
    }

    private fun showKeyboard() {
        val editText = requireView().findViewById<EditText>(R.id.editTextDeviceNickName)
        if (editText != null) {
            // Focusability must be restored before requestFocus, which cannot focus a view that
            // hideKeyboard made unfocusable.
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            editText.requestFocus()
            // A plain as-cast of a null result throws, so this needs the fragment attached to an
            // activity.
            val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(editText, 0)
        }
    }

    private fun hideKeyboard() {
        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS);

        val editText = requireView().findViewById<EditText>(R.id.editTextDeviceNickName)
        // Keeping the field unfocusable stops it regaining focus and reopening the keyboard until
        // it is tapped.
        editText.isFocusable = false
        editText.isFocusableInTouchMode = false
        editText.clearFocus()
    }
}
