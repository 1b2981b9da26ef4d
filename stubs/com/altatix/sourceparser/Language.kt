// Stand-in for the maker's source parser (not to be had): the languages it parses, each handed on
// to its tree-sitter grammar.
package com.altatix.sourceparser

import org.treesitter.TSLanguage
import org.treesitter.TreeSitterC
import org.treesitter.TreeSitterCpp
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript

public enum class Language(internal val grammar: () -> TSLanguage) {
    KOTLIN(::TreeSitterKotlin),
    JAVA(::TreeSitterJava),
    PYTHON(::TreeSitterPython),
    GO(::TreeSitterGo),
    RUST(::TreeSitterRust),
    JAVASCRIPT(::TreeSitterJavascript),
    TYPESCRIPT(::TreeSitterTypescript),
    TSX(::TreeSitterTsx),
    C(::TreeSitterC),
    CPP(::TreeSitterCpp),
}
