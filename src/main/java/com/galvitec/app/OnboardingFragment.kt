/*
 * Shows one of three onboarding pages and supplies its controls. The page is chosen by a position
 * number that newInstance passes in and that is read back from the arguments. The host activity
 * must contain a ViewPager2 with the id viewPager. Continue moves that pager forward by one page.
 * Skip and Start both open SignInActivity and close the host activity.
 */
package com.galvitec.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

class OnboardingFragment : Fragment() {

    /**
     * Defaults to 0. newInstance sets it before the fragment is attached, and onCreateView
     * overwrites it from the arguments, so page 0 is shown when neither source supplies a value.
     */
    private var position: Int = 0

    companion object {
        fun newInstance(position: Int): OnboardingFragment {
            val fragment = OnboardingFragment()
            fragment.position = position
            // Kept in the arguments too, which a fragment that the system restores gets back
            fragment.arguments = Bundle().apply { putInt("position", position) }
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The arguments win when they hold the key. With no arguments, the field keeps its current
        // value, because of the fallback after the elvis.
        position = arguments?.getInt("position", position) ?: position
        // Any value other than 0 or 1 uses the third layout, including negative numbers and
        // numbers above 2.
        val layoutRes = when (position) {
            0 -> R.layout.onboarding_item1
            1 -> R.layout.onboarding_item2
            else -> R.layout.onboarding_item3
        }
        val view = inflater.inflate(layoutRes, container, false)

        // Update progress indicator based on position
        updateProgressIndicators(view, position)

        // Setup action buttons based on position
        when (position) {
            // The layouts for pages 0 and 1 must contain btnSkip and btnContinue. A missing id
            // makes setOnClickListener throw on a null view.
            0, 1 -> {
                val btnSkip = view.findViewById<Button>(R.id.btnSkip)
                val btnContinue = view.findViewById<Button>(R.id.btnContinue)

                btnSkip.setOnClickListener {
                    goToSignIn()
                }

                btnContinue.setOnClickListener {
                    nextPage()
                }
            }
            // Only position 2 wires btnStart. Positions above 2 also inflate the third layout, but
            // they match no branch here.
            2 -> {
                val btnStart = view.findViewById<Button>(R.id.btnStart)

                btnStart.setOnClickListener {
                    goToSignIn()
                }
            }
        }

        return view
    }

    /**
     * Sets all three indicators to inactive at width 24, then marks only the current one active at
     * width 32. The widths are raw pixel values, since LayoutParams.width is in pixels. The safe
     * calls let a layout that lacks an indicator id just skip it.
     */
    private fun updateProgressIndicators(view: View, currentPos: Int) {
        val progress1 = view.findViewById<View>(R.id.progress1)
        val progress2 = view.findViewById<View>(R.id.progress2)
        val progress3 = view.findViewById<View>(R.id.progress3)

        // Reset all to inactive
        progress1?.setBackgroundResource(R.drawable.progress_inactive)
        progress2?.setBackgroundResource(R.drawable.progress_inactive)
        progress3?.setBackgroundResource(R.drawable.progress_inactive)

        // Reset all widths
        val params1 = progress1?.layoutParams
        val params2 = progress2?.layoutParams
        val params3 = progress3?.layoutParams

        params1?.width = 24
        params2?.width = 24
        params3?.width = 24

        // The params must be assigned back for the view to request a layout with the new width.
        progress1?.layoutParams = params1
        progress2?.layoutParams = params2
        progress3?.layoutParams = params3

        // Set active for current position
        when (currentPos) {
            0 -> {
                progress1?.setBackgroundResource(R.drawable.progress_active)
                params1?.width = 32
                progress1?.layoutParams = params1
            }
            1 -> {
                progress2?.setBackgroundResource(R.drawable.progress_active)
                params2?.width = 32
                progress2?.layoutParams = params2
            }
            2 -> {
                progress3?.setBackgroundResource(R.drawable.progress_active)
                params3?.width = 32
                progress3?.layoutParams = params3
            }
        }
    }

    /**
     * Looks up the pager in the host activity's views. requireActivity throws if the fragment is
     * not attached at click time. For example, position 1 requests item 2.
     */
    private fun nextPage() {
        // ViewPager2 clamps an index past the last page.
        val viewPager = requireActivity().findViewById<ViewPager2>(R.id.viewPager)
        viewPager.currentItem = position + 1
    }

    /**
     * Finishing the host activity removes onboarding from the back stack, so Back from sign-in
     * does not return to it.
     */
    private fun goToSignIn() {
        val intent = Intent(requireContext(), SignInActivity::class.java)
        startActivity(intent)
        requireActivity().finish()
    }
}
