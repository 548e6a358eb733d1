/* The count grid: the count rows of the company, date and count number (SEQUENCIA), with
   QTDEST_CALC, the quantity shown: the counted one; for counts made against a stock copy, a
   row not counted yet shows the quantity of the same key in the copy (SEQUENCIA 1) on
   DTCOPIA. The grid filter's FROM and WHERE follow the single alias TEMP1, which also carries
   the columns of the product, unit, partner, local and company of the row; it begins with the
   product, which the listener's ORDER BY 1 sorts on. */
SELECT *
  FROM (SELECT CTE.CODPROD, CTE.DTCONTAGEM, CTE.CODEMP, CTE.CODLOCAL, CTE.CONTROLE, CTE.CODVOL,
               CTE.CODPARC, CTE.TIPO, CTE.SEQUENCIA,
               PRO.DESCRPROD, PRO.COMPLDESC, PRO.REFERENCIA, PRO.CODGRUPOPROD, PRO.TIPCONTEST,
               PRO.TITCONTEST, PRO.LISCONTEST, PRO.DECQTD, PRO.CODPARCCONSIG, PRO.GRUPOICMS,
               PRO.USOPROD, PRO.LOCALIZACAO, PRO.NCM, VOL.DESCRVOL, PAR.NOMEPARC, LOC.DESCRLOCAL,
               EMP.RAZAOSOCIAL, EMP.NOMEFANTASIA,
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
          LEFT JOIN TGFPRO PRO ON PRO.CODPROD = CTE.CODPROD
          LEFT JOIN TGFVOL VOL ON VOL.CODVOL = CTE.CODVOL
          LEFT JOIN TGFPAR PAR ON PAR.CODPARC = CTE.CODPARC
          LEFT JOIN TGFLOC LOC ON LOC.CODLOCAL = CTE.CODLOCAL
          LEFT JOIN TSIEMP EMP ON EMP.CODEMP = CTE.CODEMP
         WHERE CTE.CODEMP = :CODEMP
           AND CTE.DTCONTAGEM = :DTCONTAGEM
           AND CTE.SEQUENCIA = :SEQUENCIA) TEMP1
