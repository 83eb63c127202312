/*
 * Saves an object as a JSON text file in the app's private files directory and reads such a file
 * back as a typed list. File work runs on the IO dispatcher, and each outcome goes to the Callback
 * on the main dispatcher. Writing serializes with Gson; reading parses with Jackson. Both public
 * methods store their launched coroutine in the shared job field.
 */
package app.bugreport.core

import android.content.Context
import app.bugreport.callback.Callback
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.gson.GsonBuilder
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.lang.reflect.Modifier
import java.util.Locale
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Text file Json store. This is suitable only for small amount of data.
// Use it only if your data fits in memory.
class JsonStore {

    /**
     * Holds only the latest launched coroutine, because each readList or writeJson call overwrites
     * it.
     */
    private var job: Job? = null

    /**
     * Resolves the name against filesDir, so a name with path separators points into a
     * subdirectory.
     */
    private fun getJsonFile(context: Context, jsonFileName: String): File {
        return File(context.filesDir.absolutePath, jsonFileName)
    }

    // Reads Raw contents of a file.
    private fun readTextFile(context: Context, jsonFileName: String): String {
        val file = getJsonFile(context, jsonFileName)
        if (file.exists()) {
            val fReader = FileReader(file.absoluteFile)
            val bReader = BufferedReader(fReader)
            val sb = StringBuffer()
            var line: String?
            while (run {
                    line = bReader.readLine()
                    line
                } != null) {
                // Each line gets a trailing newline, so the result ends with one even if the file
                // did not.
                sb.append(String.format(Locale.US, "%s\n", line))
            }
            bReader.close()
            fReader.close()
            return sb.toString()
        } else {
            // readList catches this exception and passes it to onFailure.
            throw FileNotFoundException("${jsonFileName}, File does not exist")
        }
    }

    // Reads Text file as json stream and passes the records as an array list to the callback.
    fun <T : Any> readList(
        context: Context,
        jsonFileName: String,
        className: KClass<T>,
        callback: Callback<ArrayList<T>>
    ) {
        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                val jsonStr = readTextFile(context, jsonFileName)
                val mapper = jacksonObjectMapper()
                val node = mapper.readTree(jsonStr)
                val recordList = arrayListOf<T>()
                // For an array, each element becomes one record. For an object, each field value
                // becomes a record. A scalar yields an empty list.
                node.forEach {
                    val record = mapper.treeToValue(it, className.java)
                    recordList.add(record)
                }
                // The list is handed back on the main dispatcher.
                CoroutineScope(Dispatchers.Main).launch {
                    callback.onSuccess(recordList)
                }
            } catch (ex: Exception) {
                CoroutineScope(Dispatchers.Main).launch {
                    callback.onFailure(ex)
                }
            }
        }
    }

    // Writes data as a Text file as json format.
    fun <T : Any> writeJson(
        context: Context,
        data: T,
        jsonFileName: String,
        callback: Callback<T>
    ) {
        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                // Fields marked transient are left out of the JSON.
                val gson = GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create()
                val jsonStr: String = gson.toJson(data)
                val file = getJsonFile(context, jsonFileName)
                if (!file.exists()) {
                    file.createNewFile()
                }

                // FileWriter truncates the file, so each write replaces any earlier contents.
                val fWriter = FileWriter(file.absoluteFile)
                val bWriter = BufferedWriter(fWriter)
                try {
                    bWriter.write(jsonStr)
                } finally {
                    bWriter.close()
                    fWriter.close()
                }
                CoroutineScope(Dispatchers.Main).launch {
                    // The callback receives the same data object that was passed in.
                    callback.onSuccess(data)
                }
            } catch (ex: Exception) {
                CoroutineScope(Dispatchers.Main).launch {
                    callback.onFailure(ex)
                }
            }
        }
    }

}
