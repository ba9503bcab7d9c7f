package setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.norreto.R

/**
 * One setup screen: the layout named by the destination's "layout" argument, with the error
 * texts, the password state or the price plans that the navigation arguments carry.
 */
class ScreenFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val view = inflater.inflate(args.getInt("layout"), container, false)
        view.findViewById<TextView>(R.id.error_title)?.text = args.getString("title") ?: args.getString("message")
        view.findViewById<TextView>(R.id.error_details)?.text = args.getString("details")
        view.findViewById<TextView>(R.id.password_state)?.setText(
            if (args.getBoolean("password_enabled")) R.string.password_protected else R.string.no_password
        )
        val prices = args.getBundle("prices")
        val group = view.findViewById<RadioGroup>(R.id.sub_plan_radio_btns)
        if (prices != null && group != null) {
            // One button per product, tagged with its id; the first is checked.
            for (id in prices.keySet().sorted()) {
                val button = RadioButton(requireContext())
                button.tag = id
                button.text = prices.getBundle(id)!!.getString("formatted_price")
                group.addView(button)
            }
            group.check(group.getChildAt(0).id)
        }
        return view
    }
}
