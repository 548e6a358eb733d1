/* The highest count number (SEQUENCIA) of the date and company, so the number an import takes
   from it is new to every product it counts. */
SELECT MAX(CTE.SEQUENCIA)
  FROM TGFCTE CTE
 WHERE CTE.DTCONTAGEM = :DTCONTAGEM
   AND CTE.CODEMP = :CODEMP
