// Stand-in for the maker's source parser (not to be had): a source text parsed by tree-sitter.
package com.altatix.sourceparser

import org.treesitter.TSInputEncoding
import org.treesitter.TSParser

public class SyntaxTree(source: String, language: Language) {

    // Tree-sitter's offsets count UTF-8 bytes, so the text is parsed and cut as those bytes.
    private val bytes = source.toByteArray(Charsets.UTF_8)

    private val tree = TSParser().use { parser ->
        parser.setLanguage(language.grammar())
        parser.parse(ByteArray(4096), null, { buffer, offset, _ ->
            val count = minOf(buffer.size, bytes.size - offset).coerceAtLeast(0)
            bytes.copyInto(buffer, 0, offset, offset + count)
            count
        }, TSInputEncoding.TSInputEncodingUTF8)
    }

    public val root: SyntaxNode = SyntaxNode(tree.rootNode)

    public fun text(node: SyntaxNode): String =
        String(bytes, node.node.startByte, node.node.endByte - node.node.startByte, Charsets.UTF_8)
}
