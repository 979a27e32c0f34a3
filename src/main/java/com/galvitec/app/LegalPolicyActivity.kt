/*
 * Builds a legal policy screen at runtime. It inflates 19 collapsible section cards from string
 * resources and builds a matching list of plain-text table-of-contents entries. Each card's header
 * toggles its body text and swaps the expand icon. A table-of-contents tap finds the card at the
 * same index and simulates a click on its header. That link holds only while the two lists keep
 * the same order and length.
 */
package com.galvitec.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

class LegalPolicyActivity : AppCompatActivity() {

    private lateinit var sectionsContainer: LinearLayout
    private lateinit var tocContainer: LinearLayout

    /**
     * Each entry holds a display number plus string resource IDs for the title and body. The text
     * is resolved with getString when the card is built.
     */
    data class SectionData(
        val number: String,
        val titleRes: Int,
        val contentRes: Int
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal_policy)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        sectionsContainer = findViewById(R.id.sectionsContainer)
        tocContainer = findViewById(R.id.tocContainer)

        setupSections()
        setupTableOfContents()
    }

    /**
     * Cards are added in list order, so child index i of sectionsContainer is section i+1.
     * setupTableOfContents depends on this mapping.
     */
    private fun setupSections() {
        val sections = listOf(
            SectionData("01", R.string.section_about_title, R.string.section_about_content),
            SectionData("02", R.string.section_info_title, R.string.section_info_content),
            SectionData("03", R.string.section_use_title, R.string.section_use_content),
            SectionData("04", R.string.section_rewards_title, R.string.section_rewards_content),
            SectionData("05", R.string.section_ads_title, R.string.section_ads_content),
            SectionData("06", R.string.section_sharing_title, R.string.section_sharing_content),
            SectionData("07", R.string.section_accounts_title, R.string.section_accounts_content),
            SectionData("08", R.string.section_referral_title, R.string.section_referral_content),
            SectionData("09", R.string.section_leaderboard_title, R.string.section_leaderboard_content),
            SectionData("10", R.string.section_prohibited_title, R.string.section_prohibited_content),
            SectionData("11", R.string.section_security_title, R.string.section_security_content),
            SectionData("12", R.string.section_children_title, R.string.section_children_content),
            SectionData("13", R.string.section_rights_title, R.string.section_rights_content),
            SectionData("14", R.string.section_intellectual_title, R.string.section_intellectual_content),
            SectionData("15", R.string.section_termination_title, R.string.section_termination_content),
            SectionData("16", R.string.section_liability_title, R.string.section_liability_content),
            SectionData("17", R.string.section_changes_title, R.string.section_changes_content),
            SectionData("18", R.string.section_law_title, R.string.section_law_content),
            SectionData("19", R.string.section_contact_title, R.string.section_contact_content)
        )

        // Inflating with attachToRoot false applies the container's layout params without adding
        // the view. The card is added once, at the end of each iteration.
        sections.forEach { section ->
            val view = LayoutInflater.from(this)
                .inflate(R.layout.item_legal_section, sectionsContainer, false) as CardView

            val tvSectionNumber = view.findViewById<TextView>(R.id.tvSectionNumber)
            val tvTitle = view.findViewById<TextView>(R.id.tvSectionTitle)
            val tvContent = view.findViewById<TextView>(R.id.tvSectionContent)
            val ivExpand = view.findViewById<ImageView>(R.id.ivExpand)
            val headerLayout = view.findViewById<LinearLayout>(R.id.headerLayout)

            // The number string is shown exactly as given, so "01" becomes "Section 01".
            tvSectionNumber.text = "Section ${section.number}"
            tvTitle.text = getString(section.titleRes)
            tvContent.text = getString(section.contentRes)

            // Sections start collapsed
            tvContent.visibility = View.GONE
            ivExpand.setImageResource(R.drawable.ic_expand_more)

            // The content's visibility serves as the only open/closed state. There is no separate
            // flag, so the icon and visibility always change together here.
            headerLayout.setOnClickListener {
                val isVisible = tvContent.visibility == View.VISIBLE
                if (isVisible) {
                    tvContent.visibility = View.GONE
                    ivExpand.setImageResource(R.drawable.ic_expand_more)
                } else {
                    tvContent.visibility = View.VISIBLE
                    ivExpand.setImageResource(R.drawable.ic_expand_less)
                }
            }

            sectionsContainer.addView(view)
        }
    }

    /**
     * The titles are hard-coded, not read from the section resources, so renaming a section means
     * editing both lists. Both lists hold 19 entries in the same order.
     */
    private fun setupTableOfContents() {
        val tocTitles = listOf(
            "1. About CineMax", "2. Information We Collect", "3. How We Use Your Information",
            "4. Rewards System", "5. Advertisements", "6. Data Sharing",
            "7. User Accounts", "8. Referral Program", "9. Leaderboards",
            "10. Prohibited Activities", "11. Data Security", "12. Children's Privacy",
            "13. Your Rights", "14. Intellectual Property", "15. Termination",
            "16. Limitation of Liability", "17. Changes to This Policy", "18. Governing Law",
            "19. Contact Us"
        )

        // The index from forEachIndexed is captured so each entry can find its card by position.
        tocTitles.forEachIndexed { index, title ->
            val tv = TextView(this)
            tv.text = title
            tv.setTextColor(getColor(R.color.text_muted))
            tv.setTextSize(13f)
            // setTextSize with a float uses sp units. setPadding takes raw pixels, so the 8 is not
            // density-scaled.
            tv.setPadding(0, 8, 0, 8)
            tv.setOnClickListener {
                // Toggle the matching section
                val targetSection = sectionsContainer.getChildAt(index)
                // Because this clicks the header, it toggles rather than opens. A second tap on
                // the same entry collapses the section again.
                targetSection?.findViewById<LinearLayout>(R.id.headerLayout)?.performClick()
            }
            tocContainer.addView(tv)
        }
    }
}
