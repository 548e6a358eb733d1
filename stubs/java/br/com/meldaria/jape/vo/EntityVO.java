package br.com.meldaria.jape.vo;

/**
 * Stand-in for the platform's value object type (not part of the module); DynamicVO is the only
 * kind here.
 */
public interface EntityVO {
}
