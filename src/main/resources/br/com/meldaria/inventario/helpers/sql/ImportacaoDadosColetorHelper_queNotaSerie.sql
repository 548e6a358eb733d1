/* The serial's stock in the company, from the serial rows of its notes. */
SELECT NVL(SUM(SER.ATUALESTOQUE), 0) AS QTDE
  FROM VGFSER SER
 WHERE SER.SERIE = :SERIE
   AND SER.CODEMP = :CODEMP
