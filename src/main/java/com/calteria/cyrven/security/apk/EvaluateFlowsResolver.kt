/*
 * Function object that resolves a method name by passing it, with the shared resolved-method
 * cache, method facts and hierarchy map, to resolveMethodV28.
 */
package com.calteria.cyrven.security.apk

internal class EvaluateFlowsResolver(
    private val resolvedMethods: EvaluateResolvedMethods,
    private val facts: Map<String, MethodFactsV25>,
    private val hierarchyV28: Map<String, String>,
) : (String) -> String? {
    override fun invoke(methodName: String): String? = resolveMethodV28(
        resolvedMethods,
        facts,
        hierarchyV28,
        methodName,
    )
}
