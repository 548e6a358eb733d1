package br.com.meldaria.inventario.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.PersonalFilter;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class AjusteEstoqueHelper {

	private JdbcWrapper jdbc;
	private BigDecimal codEmp;
	private BigDecimal codProd;
	private BigDecimal codLocal;
	private String tipoPreco;
	private String controle;
	private Timestamp dtCopia;
	private Timestamp dtContagem;
	private boolean ajustePorSerie;
	private PersonalFilter personalFilter;
	private BigDecimal nuIvt;
	private Collection<BigDecimal> notasEntrada = new ArrayList<BigDecimal>();
	private Collection<BigDecimal> notasSaida = new ArrayList<BigDecimal>();

	public AjusteEstoqueHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public void ajustarEstoque() throws Exception {
		throw new UnsupportedOperationException("Ajuste de estoque ainda não disponível.");
	}

	public Collection<BigDecimal> getNotasEntrada() {
		return notasEntrada;
	}

	public Collection<BigDecimal> getNotasSaida() {
		return notasSaida;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public void setCodProd(BigDecimal codProd) {
		this.codProd = codProd;
	}

	public void setCodLocal(BigDecimal codLocal) {
		this.codLocal = codLocal;
	}

	public void setTipoPreco(String tipoPreco) {
		this.tipoPreco = tipoPreco;
	}

	public void setControle(String controle) {
		this.controle = controle;
	}

	public void setDtCopia(Timestamp dtCopia) {
		this.dtCopia = dtCopia;
	}

	public void setDtContagem(Timestamp dtContagem) {
		this.dtContagem = dtContagem;
	}

	public void setAjustePorSerie(boolean ajustePorSerie) {
		this.ajustePorSerie = ajustePorSerie;
	}

	public void setPersonalFilter(PersonalFilter personalFilter) {
		this.personalFilter = personalFilter;
	}

	public void setNuIvt(BigDecimal nuIvt) {
		this.nuIvt = nuIvt;
	}
}
