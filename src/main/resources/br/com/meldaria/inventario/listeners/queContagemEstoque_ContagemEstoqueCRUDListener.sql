/* The count grid: the count rows of the company, date and count number (SEQUENCIA), with
   QTDEST_CALC, the quantity shown: the counted one; for counts made against a stock copy, a
   row not counted yet shows the quantity of the same key in the copy (SEQUENCIA 1) on
   DTCOPIA. The grid filter's FROM and WHERE follow the single alias TEMP1. */
SELECT *
  FROM (SELECT CTE.DTCONTAGEM, CTE.CODEMP, CTE.CODLOCAL, CTE.CODPROD, CTE.CONTROLE, CTE.CODVOL,
               CTE.CODPARC, CTE.TIPO, CTE.SEQUENCIA,
               /*$IMPLANTACAO$ CTE.QTDEST */
               /*$OUTROS$ NVL(CTE.QTDEST, (SELECT CPY.QTDEST
                                            FROM TGFCTE CPY
                                           WHERE CPY.DTCONTAGEM = :DTCOPIA
                                             AND CPY.SEQUENCIA = 1
                                             AND CPY.CODEMP = CTE.CODEMP
                                             AND CPY.CODLOCAL = CTE.CODLOCAL
                                             AND CPY.CODPROD = CTE.CODPROD
                                             AND CPY.CONTROLE = CTE.CONTROLE
                                             AND CPY.CODVOL = CTE.CODVOL
                                             AND CPY.CODPARC = CTE.CODPARC
                                             AND CPY.TIPO = CTE.TIPO)) */ AS QTDEST_CALC
          FROM TGFCTE CTE
         WHERE CTE.CODEMP = :CODEMP
           AND CTE.DTCONTAGEM = :DTCONTAGEM
           AND CTE.SEQUENCIA = :SEQUENCIA) TEMP1
