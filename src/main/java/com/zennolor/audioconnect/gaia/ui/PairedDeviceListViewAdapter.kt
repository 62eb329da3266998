/*
 * Lists Bluetooth devices in a RecyclerView, one row per device showing its name and address. When
 * DataStore holds a record for a device's address, that record's nickName replaces the Bluetooth
 * name. A tap on a row passes the device at that row's current position to the optional Listener.
 * updateDeviceList swaps in a copy of the given list and redraws every row.
 */
package com.zennolor.audioconnect.gaia.ui

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.gaia.data.DataStore

class PairedDeviceListViewAdapter: RecyclerView.Adapter<PairedDeviceListViewAdapter.ViewHolder>() {

    private var devices: ArrayList<BluetoothDevice> = ArrayList()

    /**
     * Replace list with new list of devices.
     */
    fun updateDeviceList(list: List<BluetoothDevice>) {
        // Copies the list so that later changes to the caller's list do not reach the adapter
        // until the next update.
        this.devices = ArrayList(list)
        notifyDataSetChanged()
    }

    /**
     * Read at click time, so it can be set or replaced after rows exist. While it is null, taps do
     * nothing.
     */
    var listener: Listener? = null

    /**
     * ViewHolder for device item in list
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var textViewDeviceName: TextView

        var textViewDeviceAddress: TextView

        init {
            textViewDeviceName = itemView.findViewById<View>(R.id.textViewPairedDeviceName) as TextView
            textViewDeviceAddress = itemView.findViewById<View>(R.id.textViewPairedDeviceAddress) as TextView
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(
            R.layout.item_paired_device, parent, false
        )

        val holder: ViewHolder = ViewHolder(view)
        // Each holder gets one click handler when it is created. The position is read at tap time
        // because a holder is rebound to different rows as the list scrolls.
        holder.itemView.setOnClickListener { v: View ->
            listener?.let {
                val position: Int = holder.adapterPosition
                // NO_POSITION occurs while a row is being removed or a data change is not yet laid
                // out. Such taps are ignored.
                if (position == RecyclerView.NO_POSITION) return@let
                val device: BluetoothDevice = this.devices[position]
                it.onDeviceSelected(device)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.textViewDeviceName.text = devices[position].name
        holder.textViewDeviceAddress.text = devices[position].address

        // A stored record for this address overrides the name set above with its nickName. Without
        // a record, the Bluetooth name stays.
        DataStore.getInstance().retrieveDevice(devices[position].address)?.let {
            holder.textViewDeviceName.text = it.nickName
        }
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    interface Listener {
        
        /**
         * Device Selected callback.
         */
        fun onDeviceSelected(device: BluetoothDevice): Unit
    }
}
