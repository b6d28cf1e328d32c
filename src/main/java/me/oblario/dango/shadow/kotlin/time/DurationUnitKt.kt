package me.oblario.dango.shadow.kotlin.time
