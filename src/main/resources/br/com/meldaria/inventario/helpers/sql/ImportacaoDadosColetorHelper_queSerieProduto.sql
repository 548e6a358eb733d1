/* How many different products carry the serial (null when none) and the product. */
SELECT NULLIF(COUNT(DISTINCT SER.CODPROD), 0) AS QTDE, MAX(SER.CODPROD) AS CODPROD
  FROM TGFSER SER
 WHERE SER.SERIE = :SERIE
