package me.oblario.dango.modern
