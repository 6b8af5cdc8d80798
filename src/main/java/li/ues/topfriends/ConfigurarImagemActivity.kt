/*
 * Lets the user pick which conversation threads to include and how the resulting image is laid
 * out, then passes that choice on to FinalizarActivity. The activity reads an ImageMeta from its
 * launching intent and shows its kept and removed threads in two grids. Tapping a thread moves it
 * to the other grid, which is then re-sorted by message count. Radio buttons store the column
 * count, friend limit and ranking visibility in fields, and the finish button packs these with the
 * kept threads into a ConfiguredImageMeta.
 */
package li.ues.topfriends

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.RadioButton
import android.widget.Toast

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.viewpager.widget.ViewPager

import com.crashlytics.android.Crashlytics

import li.ues.topfriends.system.ConfiguredImageMeta
import li.ues.topfriends.system.ImageMeta
import li.ues.topfriends.system.Thread

class ConfigurarImagemActivity : GenericActivity() {
    private var threadsAdapter: ArrayAdapterItem? = null
    private var removedThreadsAdapter: ArrayAdapterItem? = null
    private var meta: ImageMeta? = null
    /**
     * These defaults (2 columns, 10 friends, ranking shown) hold until a radio button is clicked,
     * because the layout's initial checked state is never read.
     */
    private var columnSize: Long = 2
    private var maxFriends: Long = 10
    private var mostrarRanking = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configurar_imagem)
        logAction("Configurar imagem acessado")

        try {
            // A missing or wrongly typed extra makes this cast throw, so the error is logged, a
            // toast is shown, and the method returns before any code can use a null meta.
            meta = intent.getSerializableExtra("data") as ImageMeta
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            Toast.makeText(applicationContext, getString(R.string.finalizar_generic_error), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val threadListView = findViewById<GridView>(R.id.thread_list)
        val threadRemovedListView = findViewById<GridView>(R.id.thread_list_removed)
        val finalize = findViewById<Button>(R.id.finalizar)

        // The finish button later reads the kept threads from threadsAdapter.items, not from meta,
        // so every move between grids must go through the adapters.
        threadsAdapter = ArrayAdapterItem(this, R.layout.thread_view, meta!!.threads)
        removedThreadsAdapter = ArrayAdapterItem(this, R.layout.thread_view, meta!!.removedThreads)

        removedThreadsAdapter!!.setOnItemClickListener(object : OnItemClickListener<Thread> {
            override fun onClick(v: View, o: Thread) {
                // Adds the thread to the kept grid, re-sorts that grid, and only then drops the
                // thread from the removed grid, so each tap moves exactly one thread.
                threadsAdapter!!.add(o)
                // keep the list ordered by message count, highest first
                threadsAdapter!!.sort { thread1: Thread?, thread2: Thread? ->
                    var retorno = 0
                    // Null entries compare as equal to anything, so the comparator never
                    // dereferences them.
                    if (thread1 == null) return@sort 0
                    if (thread2 == null) return@sort 0
                    // For example, counts 30 and 12 give -1, which puts the 30-message thread
                    // first, while equal counts give 0.
                    if (thread1.messageCount > thread2.messageCount) retorno = -1 else if (thread1.messageCount < thread2.messageCount) retorno = 1
                    retorno
                }
                removedThreadsAdapter!!.remove(o)
            }
        })

        threadsAdapter!!.setOnItemClickListener(object : OnItemClickListener<Thread> {
            override fun onClick(v: View, o: Thread) {
                // Mirrors the listener above in the other direction: the tapped kept thread goes
                // into the removed grid, which is re-sorted.
                removedThreadsAdapter!!.add(o)
                // keep the list ordered by message count, highest first
                removedThreadsAdapter!!.sort { thread1: Thread?, thread2: Thread? ->
                    var retorno = 0
                    if (thread1 == null) return@sort 0
                    if (thread2 == null) return@sort 0
                    if (thread1.messageCount > thread2.messageCount) retorno = -1 else if (thread1.messageCount < thread2.messageCount) retorno = 1
                    retorno
                }
                threadsAdapter!!.remove(o)
            }
        })

        threadListView.adapter = threadsAdapter
        threadRemovedListView.adapter = removedThreadsAdapter

        val pagerAdapter = WizardPagerAdapter(this)
        val mPager = findViewById<ViewPager>(R.id.pager)
        mPager.adapter = pagerAdapter
        // The pager opens on its second page, since indexes start at 0.
        mPager.currentItem = 1

        finalize.setOnClickListener {
            // Only the threads still in threadsAdapter go to the next screen, copied into a new list.
            val configuredMeta = ConfiguredImageMeta(maxFriends, columnSize, mostrarRanking, ArrayList(threadsAdapter!!.items))
            logAction("Finalizar clicado")
            val newActivityIntent = Intent(this, FinalizarActivity::class.java)
            newActivityIntent.putExtra("data", configuredMeta)
            startActivity(newActivityIntent)
            // Finishing here means Back from the next screen does not return to this
            // configuration.
            finish()
        }

        // Each group of ids gets the matching click handler below. A handler changes its field
        // only for an id in its own group.
        val columnRadioButtons = arrayOf(R.id.duas_colunas, R.id.tres_colunas, R.id.quatro_colunas)
        val friendsRadioButtons = arrayOf(R.id.cinco_amigos, R.id.dez_amigos, R.id.quinze_amigos, R.id.vinte_amigos, R.id.vinte_e_cinco_amigos, R.id.trinta_amigos, R.id.quarenta_amigos)
        val showRankRadioButtons = arrayOf(R.id.mostrar_ranking_nao, R.id.mostrar_ranking_sim)

        for (id in columnRadioButtons) {
            val current = findViewById<AppCompatRadioButton>(id)
            current.setOnClickListener { v: View -> this.onColumnRadioClicked(v) }
        }

        for (id in friendsRadioButtons) {
            val current = findViewById<AppCompatRadioButton>(id)
            current.setOnClickListener {
                v: View -> onMaxFriendsRadioClicked(v)
            }
        }

        for (id in showRankRadioButtons) {
            val current = findViewById<AppCompatRadioButton>(id)
            current.setOnClickListener {
                v: View -> this.onShowRankRadioClicked(v)
            }
        }
    }

    private fun onColumnRadioClicked(view: View) {
        // The cast holds because AppCompatRadioButton extends RadioButton.
        val radioButton = view as RadioButton
        val checked = radioButton.isChecked

        // A field changes only when the clicked button ends up checked. For example, tapping
        // tres_colunas sets columnSize to 3.
        when (view.getId()) {
            R.id.duas_colunas -> if (checked)
                columnSize = 2
            R.id.tres_colunas -> if (checked)
                columnSize = 3
            R.id.quatro_colunas -> if (checked)
                columnSize = 4
        }
    }

    fun onMaxFriendsRadioClicked(view: View) {
        val radioButton = view as RadioButton
        val checked = radioButton.isChecked

        when (view.getId()) {
            // For example, tapping quinze_amigos sets maxFriends to 15, which becomes the first
            // argument of ConfiguredImageMeta.
            R.id.cinco_amigos -> if (checked)
                maxFriends = 5
            R.id.dez_amigos -> if (checked)
                maxFriends = 10
            R.id.quinze_amigos -> if (checked)
                maxFriends = 15
            R.id.vinte_amigos -> if (checked)
                maxFriends = 20
            R.id.vinte_e_cinco_amigos -> if (checked)
                maxFriends = 25
            R.id.trinta_amigos -> if (checked)
                maxFriends = 30
            R.id.quarenta_amigos -> if (checked)
                maxFriends = 40
        }
    }

    fun onShowRankRadioClicked(view: View) {
        val radioButton = view as RadioButton
        val checked = radioButton.isChecked

        when (view.getId()) {
            // The last checked button in this pair decides whether the ranking flag is sent as
            // true or false.
            R.id.mostrar_ranking_nao -> if (checked)
                mostrarRanking = false
            R.id.mostrar_ranking_sim -> if (checked)
                mostrarRanking = true
        }
    }
}
