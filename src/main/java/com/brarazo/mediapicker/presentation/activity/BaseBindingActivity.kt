/*
 * Activity base that runs the subclass-supplied inflate function in onCreate, sets the binding's
 * root as content, then calls onViewReady. Reading binding before onCreate throws, because the
 * lateinit property is still unset.
 */
package com.brarazo.mediapicker.presentation.activity

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding

abstract class BaseBindingActivity<B : ViewBinding>(
    private val inflater: (LayoutInflater) -> B
) : AppCompatActivity() {

    lateinit var binding: B

    abstract fun onViewReady(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = inflater(layoutInflater)
        setContentView(binding.root)
        onViewReady(savedInstanceState)
    }
}
