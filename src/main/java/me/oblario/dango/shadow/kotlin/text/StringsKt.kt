package me.oblario.dango.shadow.kotlin.text
