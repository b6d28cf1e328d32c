package me.oblario.dango.shadow.kotlin.uuid
