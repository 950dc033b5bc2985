/*
 * Shows a tips screen with one button that moves the navigation graph on to the step that begins
 * the backup. The two arguments are read into fields in onCreate, and the view is set up in
 * onViewCreated.
 */
package com.renlelio.wechatrestore.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.navigation.fragment.NavHostFragment
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.onClick

class RestoreTipFragment : BaseFragment() {
    private var param1Value: String? = null
    private var param2Value: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1Value = it.getString(ARG_PARAM1)
            param2Value = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tips, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.mToNext).onClick {
            // The button takes the action from this tips screen to the begin backup screen and
            // passes no arguments.
            NavHostFragment.findNavController(this)
                .navigate(R.id.action_restoreTipFragment_to_beginBackupFragment)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"
    }
}
