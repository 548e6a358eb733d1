-- Rows of the inventory register: for each stock key (local, product, control, partner, type) of
-- company :CODEMP counted on :DTCONTAGEM, the rows of its highest SEQUENCIA (the latest count, or
-- the stock copy, sequence 1, when it was not counted), their quantities in the product's unit
-- (QTDESTUNCAD) summed over the units counted. The helper puts the copy/count choice in the
-- COPIACONTAGEM tag, the personal filter in the FROM/WHERE PERSONALIZEDFILTER tags (on TGFCTE and
-- the aliases PRO, EMP, LOC) and rewrites the outer ordering per break.
SELECT *
  FROM (SELECT TGFCTE.CODEMP,
               TGFCTE.CODPROD AS CODIGO,
               PRO.REFERENCIA,
               TGFCTE.CODLOCAL,
               TGFCTE.CONTROLE,
               TGFCTE.DTCONTAGEM,
               SUM(NVL(TGFCTE.QTDESTUNCAD, 0)) AS QUANTIDADE,
               TGFCTE.TIPO,
               TGFCTE.CODPARC AS PARCEIRO,
               EMP.RAZAOSOCIAL,
               EMP.NOMEFANTASIA,
               PRO.DESCRPROD,
               PRO.COMPLDESC,
               PRO.LOCALIZACAO,
               LOC.DESCRLOCAL,
               PRO.CODGRUPOPROD AS CODIGO_GRUPO,
               GRU.DESCRGRUPOPROD AS DESCRICAO_GRUPO,
               PRO.NCM AS CODFISIPI
          FROM TGFCTE
         INNER JOIN (SELECT CODLOCAL, CODPROD, CONTROLE, CODPARC, TIPO, MAX(SEQUENCIA) AS SEQUENCIA
                       FROM TGFCTE
                      WHERE DTCONTAGEM = :DTCONTAGEM
                        AND CODEMP = :CODEMP
                        /*COPIACONTAGEM*/
                      GROUP BY CODLOCAL, CODPROD, CONTROLE, CODPARC, TIPO) ULT
            ON ULT.CODLOCAL = TGFCTE.CODLOCAL
           AND ULT.CODPROD = TGFCTE.CODPROD
           AND ULT.CONTROLE = TGFCTE.CONTROLE
           AND ULT.CODPARC = TGFCTE.CODPARC
           AND ULT.TIPO = TGFCTE.TIPO
           AND ULT.SEQUENCIA = TGFCTE.SEQUENCIA
         INNER JOIN TGFPRO PRO ON PRO.CODPROD = TGFCTE.CODPROD
         INNER JOIN TSIEMP EMP ON EMP.CODEMP = TGFCTE.CODEMP
          LEFT JOIN TGFLOC LOC ON LOC.CODLOCAL = TGFCTE.CODLOCAL
          LEFT JOIN TGFGRU GRU ON GRU.CODGRUPOPROD = PRO.CODGRUPOPROD
               /*FROMPERSONALIZEDFILTER*/
         WHERE TGFCTE.DTCONTAGEM = :DTCONTAGEM
           AND TGFCTE.CODEMP = :CODEMP
               /*WHEREPERSONALIZEDFILTER*/
         GROUP BY TGFCTE.CODEMP, TGFCTE.CODPROD, PRO.REFERENCIA, TGFCTE.CODLOCAL, TGFCTE.CONTROLE,
                  TGFCTE.DTCONTAGEM, TGFCTE.TIPO, TGFCTE.CODPARC, EMP.RAZAOSOCIAL, EMP.NOMEFANTASIA,
                  PRO.DESCRPROD, PRO.COMPLDESC, PRO.LOCALIZACAO, LOC.DESCRLOCAL, PRO.CODGRUPOPROD,
                  GRU.DESCRGRUPOPROD, PRO.NCM) CTE
 ORDER BY DESCRPROD
